/*
 * Turns on LiveKit screen sharing for the local participant from a granted capture permission
 * Intent and mirrors the outcome into Compose state, setting a busy flag around the attempt and
 * either marking sharing with a hint or reporting an error.
 */
package io.talbevo.teacher.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room
import io.livekit.android.room.track.screencapture.ScreenCaptureParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun startScreenShare(
    context: Context,
    room: Room,
    permissionData: Intent,
    scope: CoroutineScope,
    sharingBusy: MutableState<Boolean>,
    sharing: MutableState<Boolean>,
    shareHint: MutableState<String>,
    setError: (String?) -> Unit,
) {
    // Busy is set before the suspending call; runCatching keeps exceptions from escaping, so busy
    // is cleared at the end on both outcomes.
    sharingBusy.value = true
    setError(null)
    val notification = screenShareNotification(context)
    runCatching {
        room.localParticipant.setScreenShareEnabled(
            true,
            ScreenCaptureParams(
                permissionData,
                7412,
                notification,
            ) {
                // Called by the capture service when sharing ends outside the app
                scope.launch {
                    // This reset runs through the supplied scope, outside the success and failure
                    // branches below.
                    sharing.value = false
                    sharingBusy.value = false
                }
            },
        )
    }.onSuccess {
        sharing.value = true
        shareHint.value = "شاشتك ظاهرة الآن للطلاب"
    }.onFailure { error ->
        sharing.value = false
        // A fixed message stands in when the exception has none.
        setError(error.message ?: "تعذر بدء مشاركة الشاشة")
    }
    sharingBusy.value = false
}
