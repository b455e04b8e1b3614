/*
 * Turns the local microphone on or off. microphoneOn is written only after the call succeeds. Any
 * failure is passed to setError, with a fixed fallback text when the exception has no message.
 */
package io.talbevo.teacher.ui

import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room

internal suspend fun setMicrophoneSafely(
    room: Room,
    next: Boolean,
    microphoneOn: MutableState<Boolean>,
    setError: (String) -> Unit,
) {
    runCatching {
        room.localParticipant.setMicrophoneEnabled(next)
    }.onSuccess {
        microphoneOn.value = next
    }.onFailure { e ->
        setError(e.message ?: "تعذر تغيير الميكروفون")
    }
}
