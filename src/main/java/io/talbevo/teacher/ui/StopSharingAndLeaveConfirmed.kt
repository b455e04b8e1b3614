package io.talbevo.teacher.ui

import io.livekit.android.room.Room

internal suspend fun stopSharingAndLeaveConfirmed(
    sharing: androidx.compose.runtime.MutableState<Boolean>,
    sharingBusy: androidx.compose.runtime.MutableState<Boolean>,
    room: Room,
    setError: (String) -> Unit,
    shareHint: androidx.compose.runtime.MutableState<String>,
    onBack: () -> Unit,
) {
    // Sharing stops first, then the room disconnects, and onBack runs last.
    stopSharing(sharing, sharingBusy, room, setError, shareHint)
    room.disconnect()
    onBack()
}
