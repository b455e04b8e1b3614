// Stand-in of LiveKit's Room (see LiveKit.kt in this folder): joins the Rooms of one URL and room name in an in-process
// hub, and tells the others of connects, disconnects, data and attribute changes as RoomEvents.
package io.livekit.android.room

import io.livekit.android.ConnectOptions
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.ParticipantInfo
import io.livekit.android.room.participant.RemoteParticipant
import java.util.Base64
import kotlinx.coroutines.flow.MutableSharedFlow
import org.json.JSONObject

class Room internal constructor() {
    internal val info = ParticipantInfo()
    val localParticipant = LocalParticipant(this, info)
    /** How this room's participant appears in the other rooms. */
    internal val asRemote = RemoteParticipant(info)
    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 256)
    val events: EventListenable<RoomEvent> = object : EventListenable<RoomEvent> {
        override val events = flow
    }
    internal var key: String? = null

    val remoteParticipants: Map<Participant.Identity, RemoteParticipant>
        get() = others().associate { Participant.Identity(it.info.identity.orEmpty()) to it.asRemote }

    /**
     * The token's payload (its middle part, base64url JSON) gives the identity, the name and the room. Returns null, as
     * the app, compiled against the real SDK, takes a Void from it.
     */
    suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()): Void? {
        // This stub neither checks the token's signature nor contacts url, while LiveKit connects
        // to the server and throws if that fails.
        val claims = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(token.split('.')[1]))) }
            .getOrElse { throw IllegalArgumentException("invalid token", it) }
        info.identity = claims.getString("sub")
        info.name = claims.optString("name")
        synchronized(hub) {
            key = url + "#" + claims.getJSONObject("video").getString("room")
            others().forEach { it.emit(RoomEvent.ParticipantConnected(it, asRemote)) }
            hub += this
        }
        return null
    }

    /**
     * Unlike LiveKit, this stub sends no Disconnected event to this room.
     */
    fun disconnect() {
        synchronized(hub) {
            if (!hub.remove(this)) return
            others().forEach { it.emit(RoomEvent.ParticipantDisconnected(it, asRemote)) }
            key = null
        }
    }

    internal fun others(): List<Room> = synchronized(hub) { hub.filter { it !== this && it.key == key } }

    internal fun emit(event: RoomEvent) {
        flow.tryEmit(event)
    }

    internal val connected: Boolean get() = synchronized(hub) { this in hub }

    private companion object {
        val hub = mutableListOf<Room>()
    }
}
