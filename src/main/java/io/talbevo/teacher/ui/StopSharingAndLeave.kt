package io.talbevo.teacher.ui

import io.livekit.android.room.Room

internal suspend fun stopSharingAndLeave(
    sharing: androidx.compose.runtime.MutableState<Boolean>,
    sharingBusy: androidx.compose.runtime.MutableState<Boolean>,
    room: Room,
    setError: (String) -> Unit,
    shareHint: androidx.compose.runtime.MutableState<String>,
    onBack: () -> Unit,
) {
    // If stopSharing or disconnect throws, onBack is never called.
    stopSharing(sharing, sharingBusy, room, setError, shareHint)
    room.disconnect()
    onBack()
}
