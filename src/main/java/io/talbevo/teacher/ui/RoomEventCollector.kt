package io.talbevo.teacher.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.Participant
import io.talbevo.teacher.live.ClassroomFloor
import io.talbevo.teacher.live.ClassroomFloorPacket
import kotlinx.coroutines.flow.FlowCollector

internal class RoomEventCollector<T>(
    private val floorByIdentity: SnapshotStateMap<String, ClassroomFloorPacket>,
    private val floorRevision: MutableIntState,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The unchecked cast throws ClassCastException if the flow emits anything but a RoomEvent;
        // unhandled event types are ignored.
        when (val event = value as RoomEvent) {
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
                ingest(floorByIdentity, floorRevision, event.participant as Participant, false)
            is RoomEvent.ParticipantDisconnected -> {
                val id = participantIdentity(event.participant as Participant)
                // Blank identities are skipped; otherwise the revision is bumped even when no
                // entry existed.
                if (id.isNotBlank()) {
                    floorByIdentity.remove(id)
                    floorRevision.intValue += 1
                }
            }
            else -> Unit
        }
    }
}
