/*
 * Mirrors a LiveKit room's event flow into a Compose snapshot map of classroom floor packets,
 * keyed by participant identity. Data packets go through applyPacket, and attribute changes and
 * joins go through ingest; both receive the same map and revision counter. Disconnects are handled
 * inline. They remove the identity's entry and increment floorRevision.
 */
package io.talbevo.teacher.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import io.livekit.android.events.RoomEvent
import io.talbevo.teacher.live.ClassroomFloor
import io.talbevo.teacher.live.ClassroomFloorPacket
import kotlinx.coroutines.flow.FlowCollector

/**
 * Both the map and the counter belong to the caller, which observes them. This collector only
 * writes to them and is meant to be passed to a Flow's collect.
 */
internal class RoomEventCollector(
    private val floorByIdentity: SnapshotStateMap<String, ClassroomFloorPacket>,
    private val floorRevision: MutableIntState,
) : FlowCollector<RoomEvent> {
    override suspend fun emit(value: RoomEvent) {
        // Unhandled event types are ignored.
        when (val event = value) {
            is RoomEvent.DataReceived -> {
                // Packets that ClassroomFloor.decode cannot read come back null and are dropped, and
                // so are packets about anyone but their sender.
                ClassroomFloor.decode(event.data)?.takeIf { ClassroomFloor.namesMatch(event.participant?.let(::participantIdentity), it.identity) }?.let { packet ->
                    applyPacket(floorByIdentity, floorRevision, packet.identity, packet)
                }
            }
            is RoomEvent.ParticipantAttributesChanged ->
                ingest(floorByIdentity, floorRevision, event.participant, true)
            is RoomEvent.ParticipantConnected ->
                ingest(floorByIdentity, floorRevision, event.participant, false)
            is RoomEvent.ParticipantDisconnected -> {
                val id = participantIdentity(event.participant)
                // A blank identity has no key to remove, so that disconnect leaves both the map
                // and the revision unchanged.
                if (id.isNotBlank()) {
                    floorByIdentity.remove(id)
                    // The revision is bumped even when no entry existed for this identity.
                    floorRevision.intValue += 1
                }
            }
            else -> Unit
        }
    }
}
