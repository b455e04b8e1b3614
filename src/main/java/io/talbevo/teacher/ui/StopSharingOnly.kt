package io.talbevo.teacher.ui

import io.livekit.android.room.Room

internal suspend fun stopSharingOnly(
    sharing: androidx.compose.runtime.MutableState<Boolean>,
    sharingBusy: androidx.compose.runtime.MutableState<Boolean>,
    room: Room,
    setError: (String) -> Unit,
    shareHint: androidx.compose.runtime.MutableState<String>,
) {
    // Stops sharing while keeping the room connected and not calling onBack.
    stopSharing(sharing, sharingBusy, room, setError, shareHint)
}
