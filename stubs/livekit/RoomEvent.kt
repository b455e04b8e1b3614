// Stand-in of LiveKit's room events and their flow (see LiveKit.kt in this folder).
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import kotlinx.coroutines.flow.SharedFlow

interface EventListenable<out T> {
    val events: SharedFlow<T>
}

/**
 * This stub has four events, while LiveKit has many more, such as TrackSubscribed.
 */
sealed class RoomEvent(val room: Room) {
    class ParticipantConnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)
    class ParticipantDisconnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)
    class DataReceived(room: Room, val data: ByteArray, val participant: RemoteParticipant?, val topic: String?) : RoomEvent(room)
    class ParticipantAttributesChanged(
        room: Room,
        val participant: Participant,
        val changedAttributes: Map<String, String>,
        val oldAttributes: Map<String, String>,
    ) : RoomEvent(room)
}
