/*
 * Runs the teacher's side of a live class on a LiveKit room. LiveRoomScreen creates the room and
 * starts collecting its events into a floor map before it connects. After connecting, it seeds
 * that map from the participants already in the room. The map is keyed by normalized identity and
 * written only through ingest and applyPacket, and both bump a revision counter so the roster can
 * rebuild by matching roster names against map keys. Buttons drive the camera, microphone and
 * screen sharing through suspend helpers launched in the composition's scope, and the per-student
 * speak toggle publishes a reliable data packet before updating the local map.
 */
package io.talbevo.teacher.ui

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.DataPublishReliability
import io.talbevo.teacher.R
import io.talbevo.teacher.data.TeacherJoin
import io.talbevo.teacher.live.ClassroomFloor
import io.talbevo.teacher.live.ClassroomFloorPacket
import io.talbevo.teacher.live.ClassroomFloorState
import io.talbevo.teacher.live.ClassroomRosterEntry
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * The live class: a LiveKit room for the join, the class's roster with who is connected and
 * their floor state, the teacher's camera, microphone and screen, and leaving or ending.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LiveRoomScreen(join: TeacherJoin, onEnd: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The room is keyed on join, so a new join value builds a new room. The DisposableEffect below
    // is keyed on that same room, so it disconnects the old room.
    val room = remember(join) { LiveKit.create(context) }
    // Holds identity to the last known floor state (raised, allowed, at). The roster's remember is
    // keyed on floorRevision rather than on this map, so every write here must also bump
    // floorRevision or the roster stays stale.
    val floorByIdentity = remember { mutableStateMapOf<String, ClassroomFloorPacket>() }
    val floorRevision = remember { mutableIntStateOf(0) }
    val cameraOn = remember { mutableStateOf(false) }
    val microphoneOn = remember { mutableStateOf(false) }
    val sharing = remember { mutableStateOf(false) }
    // True while a share start or stop is in flight. Both share buttons are disabled while it is
    // set.
    val sharingBusy = remember { mutableStateOf(false) }
    val shareHint = remember { mutableStateOf("شاشتك غير مشاركة") }
    val error = remember { mutableStateOf<String?>(null) }
    val confirmLeave = remember { mutableStateOf(false) }
    // Passed into the suspend helpers so they can report failures without being handed the
    // MutableState itself.
    val setError: (String?) -> Unit = { error.value = it }

    LaunchedEffect(room) {
        // Collecting starts before connecting, so no participant event is missed.
        launch(start = CoroutineStart.UNDISPATCHED) { room.events.events.collect(RoomEventCollector(floorByIdentity, floorRevision)) }
        // A failed connect only shows its message, or a fallback text when the message is null. On
        // success, every remote participant already present is ingested with replace = true, so
        // their attributes overwrite any state an early packet may already have set.
        runCatching { room.connect(join.livekitUrl, join.token) }
            .onSuccess { room.remoteParticipants.values.forEach { ingest(floorByIdentity, floorRevision, it, true) } }
            .onFailure { setError(it.message ?: "تعذر الاتصال بالحصة المباشرة") }
    }
    // Runs when the composable leaves the composition or when the room changes, so no room stays
    // connected after the screen goes away.
    DisposableEffect(room) { onDispose { room.disconnect() } }

    // The system consent result lands here. Sharing starts only for RESULT_OK with a non-null data
    // Intent; a cancel or missing data only reports an error.
    val screenCapture = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        if (result.resultCode == Activity.RESULT_OK && data != null) {
            scope.launch { startScreenShare(context, room, data, scope, sharingBusy, sharing, shareHint, setError) }
        } else {
            setError("لم يُسمح بمشاركة الشاشة")
        }
    }
    // Camera and microphone are switched on once their runtime permission is granted.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) scope.launch { setCameraSafely(room, true, cameraOn, setError) } else setError("لم يُسمح باستخدام الكاميرا")
    }
    val microphonePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) scope.launch { setMicrophoneSafely(room, true, microphoneOn, setError) } else setError("لم يُسمح باستخدام الميكروفون")
    }
    // Checked on every click rather than once, so a permission revoked while the screen is open
    // leads back to the request launcher.
    fun granted(permission: String) = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    // Shared by the leave button when not sharing and by the end button. It only launches a
    // coroutine, so callers return at once.
    val leave = { scope.launch { stopSharingAndLeave(sharing, sharingBusy, room, setError, shareHint, onBack) } }

    // For example, rosterNames [n0, n1] with students [u0] gives entries (u0, n0) and (n1, n1).
    // Index 1 has no student, so getOrNull returns null and the name doubles as the username.
    val roster = remember(floorRevision.intValue, join) {
        ClassroomFloor.sort(join.roomClass.rosterNames.mapIndexed { index, name ->
            val username = join.roomClass.students.getOrNull(index) ?: name
            // Either the username or the display name may match a map key. The first matching
            // entry wins, and no match means the student is shown disconnected with no hand, time
            // 0 and no speak permission.
            val floor = floorByIdentity.entries.firstOrNull { ClassroomFloor.namesMatch(it.key, username) || ClassroomFloor.namesMatch(it.key, name) }?.value
            ClassroomRosterEntry(username, name, index, connected = floor != null, handRaised = floor?.raised == true, handRaisedAt = floor?.at ?: 0, canSpeak = floor?.allowed == true)
        })
    }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Text(join.roomClass.title, color = TeacherNavy, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text("${join.roomClass.kindLabel} · ${join.roomClass.studentCountLabel}", color = TeacherMuted, fontSize = 13.sp)
            Text(shareHint.value, modifier = Modifier.padding(top = 4.dp), color = if (sharing.value) TeacherGreen else TeacherMuted, fontSize = 13.sp)
            error.value?.let { Text(it, modifier = Modifier.padding(top = 4.dp), color = TeacherDanger, fontSize = 13.sp) }
            FlowRow(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Turning the camera on without permission goes through the request launcher,
                // whose callback switches it on. Turning it off never asks for permission.
                OutlinedButton(onClick = {
                    if (!cameraOn.value && !granted(Manifest.permission.CAMERA)) cameraPermission.launch(Manifest.permission.CAMERA)
                    else scope.launch { setCameraSafely(room, !cameraOn.value, cameraOn, setError) }
                }) { Text(if (cameraOn.value) "إيقاف الكاميرا" else "تشغيل الكاميرا") }
                // Same flow as the camera, gated on RECORD_AUDIO.
                OutlinedButton(onClick = {
                    if (!microphoneOn.value && !granted(Manifest.permission.RECORD_AUDIO)) microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
                    else scope.launch { setMicrophoneSafely(room, !microphoneOn.value, microphoneOn, setError) }
                }) { Text(if (microphoneOn.value) "كتم الميكروفون" else "تشغيل الميكروفون") }
                if (sharing.value) {
                    OutlinedButton(onClick = { scope.launch { stopSharingOnly(sharing, sharingBusy, room, setError, shareHint) } }, enabled = !sharingBusy.value) { Text("إيقاف المشاركة") }
                } else {
                    // Opens the system screen-capture consent screen; its answer arrives in
                    // screenCapture above.
                    OutlinedButton(onClick = {
                        screenCapture.launch((context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager).createScreenCaptureIntent())
                    }, enabled = !sharingBusy.value) { Text("مشاركة الشاشة") }
                }
                // While sharing, the confirmation dialog is shown instead of leaving straight
                // away.
                Button(onClick = { if (sharing.value) confirmLeave.value = true else leave() }, colors = ButtonDefaults.buttonColors(containerColor = TeacherNavy)) { Text("مغادرة الحصة") }
                // onEnd runs synchronously before leave's coroutine starts, so the end request is
                // issued before the room is left.
                Button(onClick = { onEnd(); leave() }, colors = ButtonDefaults.buttonColors(containerColor = TeacherDanger)) { Text("إنهاء الحصة") }
            }
            Text("الطلاب", modifier = Modifier.padding(top = 12.dp), color = TeacherNavy, fontWeight = FontWeight.Bold)
        }
        // LazyColumn requires distinct keys, so each roster entry's username must be unique.
        items(roster, key = { it.username }) { entry ->
            Card(colors = CardDefaults.cardColors(containerColor = if (entry.handRaised) TeacherGoldSoft else TeacherSurface)) {
                Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(entry.name, color = TeacherInk, fontWeight = FontWeight.Bold)
                        Text(
                            when {
                                !entry.connected -> "غير متصل"
                                entry.handRaised -> "رفع يده"
                                entry.canSpeak -> "يتحدث الآن"
                                else -> "متصل"
                            },
                            color = if (entry.connected) TeacherGreen else TeacherMuted, fontSize = 12.sp,
                        )
                    }
                    if (entry.connected) {
                        TextButton(onClick = {
                            scope.launch {
                                // Normalized the same way as the map keys, so the packet target
                                // and the later map write agree.
                                val identity = ClassroomFloor.identity(entry.username)
                                // Toggles the permission: a student who may speak is stopped, and
                                // any other is allowed.
                                val allowed = !entry.canSpeak
                                // Sent reliably on the floor topic to that one participant only.
                                room.localParticipant.publishData(
                                    ClassroomFloor.encode("speak", identity, allowed = allowed),
                                    DataPublishReliability.RELIABLE,
                                    ClassroomFloor.TOPIC,
                                    listOf(Participant.Identity(identity)),
                                ).onSuccess {
                                    // Runs only after a successful publish and goes through the
                                    // same applyPacket path as incoming packets, so the roster
                                    // updates at once.
                                    applyPacket(floorByIdentity, floorRevision, identity, ClassroomFloorPacket("speak", identity, allowed = allowed))
                                }.onFailure { setError(it.message ?: "تعذر إرسال الإذن") }
                            }
                        }) { Text(if (entry.canSpeak) "إيقاف الحديث" else "السماح بالحديث", color = if (entry.canSpeak) TeacherDanger else TeacherNavy) }
                    }
                }
            }
        }
    }
    // Reached only from the leave button while sharing. Dismissing it or choosing to stay just
    // closes it.
    if (confirmLeave.value) {
        AlertDialog(
            onDismissRequest = { confirmLeave.value = false },
            title = { Text("إيقاف المشاركة والمغادرة؟") },
            text = { Text("ستتوقف مشاركة شاشتك قبل مغادرة الحصة.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmLeave.value = false
                    scope.launch { stopSharingAndLeaveConfirmed(sharing, sharingBusy, room, setError, shareHint, onBack) }
                }) { Text("إيقاف ومغادرة", color = TeacherDanger) }
            },
            dismissButton = { TextButton(onClick = { confirmLeave.value = false }) { Text("البقاء") } },
        )
    }
}

/**
 * The busy flag is raised before the call and lowered after it whatever the outcome. On failure,
 * sharing stays true and the hint keeps its old text.
 */
internal suspend fun stopSharing(
    sharing: MutableState<Boolean>,
    sharingBusy: MutableState<Boolean>,
    room: Room,
    setError: (String) -> Unit,
    shareHint: MutableState<String>,
) {
    sharingBusy.value = true
    runCatching {
        room.localParticipant.setScreenShareEnabled(false)
    }.onSuccess {
        sharing.value = false
        shareHint.value = "توقفت مشاركة الشاشة"
    }.onFailure { error ->
        setError(error.message ?: "تعذر إيقاف مشاركة الشاشة")
    }
    sharingBusy.value = false
}

/**
 * The notification that the screen-capture service shows while sharing, on its own channel.
 */
internal fun screenShareNotification(context: Context): Notification {
    // Low importance keeps the ongoing notification quiet. Creating a channel whose id already
    // exists does not replace it, so this can run on every call.
    val channel = NotificationChannel("masar_screen_share", "مشاركة الشاشة", NotificationManager.IMPORTANCE_LOW)
    (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
    // Ongoing, so the user cannot swipe it away while sharing lasts.
    return Notification.Builder(context, channel.id)
        .setSmallIcon(R.drawable.masar_app_icon)
        .setContentTitle("مشاركة الشاشة")
        .setContentText("شاشتك ظاهرة الآن للطلاب")
        .setOngoing(true)
        .build()
}

/**
 * The participant's identity as ClassroomFloor keys it; blank when it has none.
 */
internal fun participantIdentity(participant: Participant): String = ClassroomFloor.identity(participant.identity?.value)

/**
 * Marks the participant connected. Changed attributes (replace) set its floor state from them;
 * on connecting, a state already known from packets stays.
 */
internal fun ingest(
    floorByIdentity: SnapshotStateMap<String, ClassroomFloorPacket>,
    floorRevision: MutableIntState,
    participant: Participant,
    replace: Boolean,
) {
    val identity = participantIdentity(participant)
    // Participants without an identity are never tracked. When replace is false, an identity
    // already in the map keeps its packet-derived state.
    if (identity.isBlank() || (!replace && identity in floorByIdentity)) return
    val state = ClassroomFloor.stateFrom(participant.attributes)
    // Stored as a hand-type packet carrying the attribute-derived raised, allowed and time fields.
    floorByIdentity[identity] = ClassroomFloorPacket("hand", identity, state.handRaised, state.canSpeak, state.handRaisedAt)
    floorRevision.intValue += 1
}

/**
 * Applies a hand or speak packet to the identity's floor state.
 */
internal fun applyPacket(
    floorByIdentity: SnapshotStateMap<String, ClassroomFloorPacket>,
    floorRevision: MutableIntState,
    identity: String,
    packet: ClassroomFloorPacket,
) {
    // A missing entry starts from a default ClassroomFloorState. The stored packet's fields are
    // turned back into a state so ClassroomFloor.applying can fold the new packet onto it.
    val current = floorByIdentity[identity]?.let { ClassroomFloorState(it.raised, it.at, it.allowed) } ?: ClassroomFloorState()
    val next = ClassroomFloor.applying(packet, current)
    // The stored type is that of the latest packet applied, and the state fields come from the
    // folded result.
    floorByIdentity[identity] = ClassroomFloorPacket(packet.type, identity, next.handRaised, next.canSpeak, next.handRaisedAt)
    floorRevision.intValue += 1
}
