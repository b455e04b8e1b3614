/*
 * Calls stopSharing with the same arguments as the leave variants, but neither disconnects the
 * room nor calls onBack.
 */
package io.talbevo.teacher.ui

import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room

internal suspend fun stopSharingOnly(
    sharing: MutableState<Boolean>,
    sharingBusy: MutableState<Boolean>,
    room: Room,
    setError: (String) -> Unit,
    shareHint: MutableState<String>,
) {
    stopSharing(sharing, sharingBusy, room, setError, shareHint)
}
