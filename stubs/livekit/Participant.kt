// Stand-in of LiveKit's participants (see LiveKit.kt in this folder). A room's local participant and the remote
// participant that the other rooms see share one ParticipantInfo.
package io.livekit.android.room.participant

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.screencapture.ScreenCaptureParams

internal class ParticipantInfo {
    var identity: String? = null
    var name: String? = null
    var attributes: Map<String, String> = emptyMap()
    var camera = false
    var microphone = false
    var screenShare: ScreenCaptureParams? = null
}

open class Participant internal constructor(internal val info: ParticipantInfo) {
    val identity: Identity? get() = info.identity?.let(::Identity)
    val name: String? get() = info.name
    val attributes: Map<String, String> get() = info.attributes
    val isCameraEnabled: Boolean get() = info.camera
    val isMicrophoneEnabled: Boolean get() = info.microphone
    val isScreenShareEnabled: Boolean get() = info.screenShare != null

    @JvmInline
    value class Identity(val value: String)
}

class RemoteParticipant internal constructor(info: ParticipantInfo) : Participant(info)

class LocalParticipant internal constructor(private val room: Room, info: ParticipantInfo) : Participant(info) {
    /**
     * In this stub only the flag changes, while LiveKit also captures and publishes a camera
     * track.
     */
    suspend fun setCameraEnabled(enabled: Boolean): Boolean {
        info.camera = enabled
        return true
    }

    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        info.microphone = enabled
        return true
    }

    /** Sharing needs the screen-capture permission's result, as on a device. */
    suspend fun setScreenShareEnabled(enabled: Boolean, screenCaptureParams: ScreenCaptureParams? = null): Boolean {
        require(!enabled || screenCaptureParams != null) { "screen capture needs the media projection permission result" }
        info.screenShare = if (enabled) screenCaptureParams else null
        return true
    }

    /** Reaches the other participants of the room, or only the named ones. */
    suspend fun publishData(
        data: ByteArray,
        reliability: DataPublishReliability = DataPublishReliability.RELIABLE,
        topic: String? = null,
        destinationIdentities: List<Identity>? = null,
    ): Result<Unit> {
        if (!room.connected) return Result.failure(IllegalStateException("not connected"))
        // This stub ignores reliability and delivers at once, whereas LiveKit sends LOSSY data
        // over an unreliable channel.
        room.others()
            .filter { other -> destinationIdentities == null || destinationIdentities.any { it.value == other.info.identity } }
            .forEach { it.emit(RoomEvent.DataReceived(it, data, room.asRemote, topic)) }
        return Result.success(Unit)
    }

    /**
     * This stub applies the change at once, while LiveKit sends it to the server first.
     */
    fun updateAttributes(attributes: Map<String, String>) {
        val old = info.attributes
        info.attributes = old + attributes
        room.others().forEach { it.emit(RoomEvent.ParticipantAttributesChanged(it, room.asRemote, attributes, old)) }
    }
}
