/*
 * Tests the teacher's live room. Students are LiveKit Room objects connected to
 * SchoolApi.LIVEKIT_URL with tokens from SchoolApi.roomToken for class "c1". Each student sees the
 * teacher as the remote participant "t-100", so the assertions check, from the student side, what
 * the teacher publishes. joined() signs in, starts class c1 and enters its room. leave()
 * disconnects every student room after each test.
 */
package io.talbevo.teacher

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.DataPublishReliability
import io.talbevo.teacher.live.ClassroomFloor
import io.talbevo.teacher.live.ClassroomFloorPacket
import io.talbevo.teacher.live.ClassroomFloorState
import io.talbevo.teacher.stubs.SchoolApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The teacher's live room, with students played by rooms of the LiveKit stand-in. */
class LiveRoomTest : AppTest() {
    /**
     * A getter, so each read uses the Application of the current test.
     */
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    private val students = mutableListOf<Room>()

    /**
     * runBlocking waits for the connection, so the student is in the room before the test goes on.
     * The room is kept for leave().
     */
    private fun student(identity: String, name: String): Room = LiveKit.create(context).also {
        runBlocking { it.connect(SchoolApi.LIVEKIT_URL, SchoolApi.roomToken(identity, name, "c1")) }
        students += it
    }

    @After
    fun leave() = students.forEach(Room::disconnect)

    /**
     * Returns null once the teacher has left. The identity is matched in lower case.
     */
    private fun Room.teacher() = remoteParticipants.values.firstOrNull { it.identity?.value == "t-100" }

    private fun joined(): ActivityScenario<MainActivity> = signedIn().also {
        waitFor("رياضيات الصف السادس")
        click("بدء الحصة")
        waitFor("دخول الحصة")
        click("دخول الحصة")
        // The students heading appears only on the room screen, so the teacher has entered.
        waitFor("الطلاب")
    }

    @Test
    fun joiningConnectsTheRoomAndMarksConnectedStudentsThenEndingTheClassLeaves() {
        // This student connects before the teacher, so the roster must also mark participants who
        // were already present.
        val early = student("s-101", "ليلى أحمد")
        joined()
        waitFor("متصل")
        // One of the class's three students is connected, so two are shown as not connected.
        compose.onAllNodesWithText("متصل").assertCountEquals(1)
        compose.onAllNodesWithText("غير متصل").assertCountEquals(2)
        assertEquals("أ. سارة العلي", early.teacher()?.name)
        student("s-103", "نور حسن")
        // A student who joins after the teacher raises the connected count to 2.
        waitUntil { compose.onAllNodesWithText("متصل").fetchSemanticsNodes().size == 2 }
        click("إنهاء الحصة")
        waitFor("حصصي")
        waitFor("بدء الحصة")
        // Ending the class disconnects the teacher, so the student no longer sees the teacher.
        assertEquals(null, early.teacher())
    }

    @Test
    fun cameraAsksForItsPermissionAndMicrophoneSwitches() {
        val watcher = student("s-101", "ليلى أحمد")
        val scenario = joined()
        // Robolectric does not answer permission requests. The test checks that only CAMERA was
        // requested, grants it, and passes the result back to the activity.
        click("تشغيل الكاميرا")
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
            shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        waitFor("إيقاف الكاميرا")
        assertTrue(watcher.teacher()!!.isCameraEnabled)
        // The microphone permission is granted before the click, so the button toggles the
        // microphone without a request.
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        click("تشغيل الميكروفون")
        waitFor("كتم الميكروفون")
        assertTrue(watcher.teacher()!!.isMicrophoneEnabled)
        click("كتم الميكروفون")
        waitFor("تشغيل الميكروفون")
        assertFalse(watcher.teacher()!!.isMicrophoneEnabled)
    }

    @Test
    fun screenSharingStartsAfterCapturePermissionStopsAndLeavingWhileSharingIsConfirmed() {
        val watcher = student("s-101", "ليلى أحمد")
        val scenario = joined()
        // Screen capture is started for a result. The test answers with RESULT_OK and an empty
        // Intent as the user's consent.
        fun share() {
            click("مشاركة الشاشة")
            scenario.onActivity { activity ->
                val capture = shadowOf(activity).nextStartedActivityForResult
                shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, Intent())
            }
            waitFor("شاشتك ظاهرة الآن للطلاب")
        }
        share()
        assertTrue(watcher.teacher()!!.isScreenShareEnabled)
        click("إيقاف المشاركة")
        waitFor("مشاركة الشاشة")
        assertFalse(watcher.teacher()!!.isScreenShareEnabled)
        share()
        // Leaving while sharing first asks for confirmation. Confirming stops the share and leaves
        // the room.
        click("مغادرة الحصة")
        waitFor("إيقاف المشاركة والمغادرة؟")
        click("إيقاف ومغادرة")
        waitFor("حصصي")
        assertEquals(null, watcher.teacher())
        // The class is still live, so the enter button is offered again.
        compose.onNodeWithText("دخول الحصة").assertExists()
    }

    @Test
    fun raisedHandsLeadTheRosterTheTeacherAllowsSpeechAndALeavingStudentDrops() {
        val omar = student("s-102", "عمر سالم")
        val nour = student("s-103", "نور حسن")
        val toNour = mutableListOf<ClassroomFloorPacket>()
        val toOmar = mutableListOf<ClassroomFloorPacket>()
        // Each collector runs on Unconfined and records the floor packets that its student
        // receives on ClassroomFloor.TOPIC. decode returns null for anything it can't read, and
        // those are skipped.
        for ((room, packets) in listOf(nour to toNour, omar to toOmar)) {
            CoroutineScope(Dispatchers.Unconfined).launch {
                room.events.events.collect { if (it is RoomEvent.DataReceived && it.topic == ClassroomFloor.TOPIC) ClassroomFloor.decode(it.data)?.let(packets::add) }
            }
        }
        joined()
        fun top(name: String, below: String) =
            compose.onNodeWithText(name).fetchSemanticsNode().positionInRoot.y < compose.onNodeWithText(below).fetchSemanticsNode().positionInRoot.y
        // Before any hand is raised, s-101 lists above s-102.
        assertTrue(top("ليلى أحمد", "عمر سالم"))
        runBlocking {
            // Both packets are sent from s-102's room: one names s-101 at 7, the other names s-102
            // itself at 5. Afterwards only one hand shows as raised and s-102 moves to the top, so
            // the packet naming another identity has no effect.
            omar.localParticipant.publishData(ClassroomFloor.encode("hand", "s-101", raised = true, at = 7), DataPublishReliability.RELIABLE, ClassroomFloor.TOPIC)
            omar.localParticipant.publishData(ClassroomFloor.encode("hand", "s-102", raised = true, at = 5), DataPublishReliability.RELIABLE, ClassroomFloor.TOPIC)
        }
        waitFor("رفع يده")
        compose.onAllNodesWithText("رفع يده").assertCountEquals(1)
        assertTrue(top("عمر سالم", "ليلى أحمد"))
        // This hand is raised through participant attributes rather than a packet. Its time of 10
        // is later than 5, so s-103 sorts above s-102.
        nour.localParticipant.updateAttributes(ClassroomFloor.attributesFrom(ClassroomFloorState(handRaised = true, handRaisedAt = 10)))
        waitUntil { compose.onAllNodesWithText("رفع يده").fetchSemanticsNodes().size == 2 }
        assertTrue(top("نور حسن", "عمر سالم"))
        // Clicks the first allow button, which belongs to the top entry, s-103. Only s-103 then
        // receives a "speak" packet with allowed = true.
        click("السماح بالحديث")
        waitFor("يتحدث الآن")
        assertEquals(listOf(ClassroomFloorPacket("speak", "s-103", allowed = true)), toNour.filter { it.type == "speak" })
        assertTrue(toOmar.none { it.type == "speak" })
        // Being allowed to speak clears s-103's hand, so the still-raised s-102 now sorts above
        // it.
        assertTrue(top("عمر سالم", "نور حسن"))
        omar.disconnect()
        // With s-102 gone, the two students not connected are s-101, who never joined, and s-102.
        waitUntil { compose.onAllNodesWithText("غير متصل").fetchSemanticsNodes().size == 2 }
    }
}
