/*
 * Runs stopSharing, then disconnects the room, then calls onBack. Each step starts only after the
 * previous one returns, so sharing is ended before the connection closes.
 */
package io.talbevo.teacher.ui

import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room

internal suspend fun stopSharingAndLeave(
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
