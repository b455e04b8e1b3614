/*
 * Runs the same three steps in the same order as stopSharingAndLeave: stopSharing,
 * room.disconnect, then onBack. It performs no confirmation of its own.
 */
package io.talbevo.teacher.ui

import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room

internal suspend fun stopSharingAndLeaveConfirmed(
    sharing: MutableState<Boolean>,
    sharingBusy: MutableState<Boolean>,
    room: Room,
    setError: (String) -> Unit,
    shareHint: MutableState<String>,
    onBack: () -> Unit,
) {
    stopSharing(sharing, sharingBusy, room, setError, shareHint)
    room.disconnect()
    onBack()
}
