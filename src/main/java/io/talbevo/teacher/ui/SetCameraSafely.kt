/*
 * Turns the local camera on or off. cameraOn changes only when the call succeeds. A failure goes
 * to setError, with a fixed fallback text when the exception has no message.
 */
package io.talbevo.teacher.ui

import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room

internal suspend fun setCameraSafely(
    room: Room,
    next: Boolean,
    cameraOn: MutableState<Boolean>,
    setError: (String) -> Unit,
) {
    runCatching {
        room.localParticipant.setCameraEnabled(next)
    }.onSuccess {
        cameraOn.value = next
    }.onFailure { e ->
        setError(e.message ?: "تعذر تغيير الكاميرا")
    }
}
