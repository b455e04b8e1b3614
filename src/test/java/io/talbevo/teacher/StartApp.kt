/*
 * Runs the app once under Robolectric with native graphics and replays a script of user steps read
 * from the "steps" system property. Each step is followed by settle(), so answers from other
 * threads reach the screen before the next step. Students created by "student" steps are kept by
 * identity, so later "hand" steps can publish from their rooms. At the end it prints every
 * semantics text and draws all the app's windows into target/screen.png.
 */
package io.talbevo.teacher

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.talbevo.teacher.live.ClassroomFloor
import io.talbevo.teacher.stubs.SchoolApi
import io.talbevo.teacher.stubs.StubServer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): MainActivity under Robolectric with the stand-ins up. -Dsteps gives what a user does, steps
 * separated by ';': "type LABEL=TEXT" types into the field with that label, "click TEXT" clicks what shows that text,
 * "student CLASS IDENTITY NAME" has a student join the class's live room (a room of the LiveKit stand-in), "hand
 * IDENTITY" has that student raise a hand. It prints each packet that a student receives, then the texts on the screen,
 * and draws the screen into target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Keyed by identity, so a second student with the same identity replaces the first in this
     * map.
     */
    private val students = mutableMapOf<String, Room>()

    @Test
    fun start() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        settle()
        // A missing or empty property means no steps. Blank segments are dropped after trimming.
        System.getProperty("steps").orEmpty().split(';').map(String::trim).filter(String::isNotEmpty).forEach { step ->
            println("> $step")
            // A step without a space gives a one-element list, and destructuring it throws
            // IndexOutOfBoundsException.
            val (verb, argument) = step.split(' ', limit = 2)
            when (verb) {
                "type" -> argument.split('=', limit = 2).let { (label, text) -> compose.onNode(hasText(label) and hasSetTextAction()).performTextInput(text) }
                "click" -> compose.onAllNodesWithText(argument).onFirst().apply { runCatching { performScrollTo() } }.performClick()
                "student" -> argument.split(' ', limit = 3).let { (lesson, identity, name) ->
                    val room = LiveKit.create(ApplicationProvider.getApplicationContext())
                    runBlocking { room.connect(SchoolApi.LIVEKIT_URL, SchoolApi.roomToken(identity, name, lesson)) }
                    // Prints every data packet this student receives, on any topic.
                    CoroutineScope(Dispatchers.Unconfined).launch {
                        room.events.events.collect { event -> if (event is RoomEvent.DataReceived) println("$identity received: ${String(event.data)}") }
                    }
                    students[identity] = room
                }
                "hand" -> runBlocking {
                    // getValue throws if no earlier "student" step created this identity. The
                    // packet has no explicit time.
                    students.getValue(argument).localParticipant.publishData(ClassroomFloor.encode("hand", argument, raised = true), topic = ClassroomFloor.TOPIC)
                }
                else -> error("unknown step: $step")
            }
            settle()
        }
        // Prints the texts of each root separately, so dialogs, which have their own roots, are
        // included.
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root -> println(texts(root).joinToString("\n")) }
        scenario.onActivity { activity ->
            val decor = activity.window.decorView
            // The bitmap is sized to the activity's decor view. Other windows are drawn at their
            // own screen offsets.
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Every window of the app, dialogs included, in the order they were added.
            val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
            @Suppress("UNCHECKED_CAST")
            val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
            views.forEach { view ->
                val at = IntArray(2).also(view::getLocationOnScreen)
                canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); view.draw(canvas); canvas.restore()
            }
            // Opening the output throws if "target" does not exist under the working directory.
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("screen drawn into target/screen.png")
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun stubs() = StubServer.start()
    }

    /** The stand-ins answer on other threads: lets their answers reach the screen. */
    private fun settle() = repeat(15) {
        compose.waitForIdle()
        Thread.sleep(100)
    }

    /**
     * Depth-first: a node's editable text comes first in brackets, then its text, then its
     * children's texts.
     */
    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" }) +
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap(::texts)
}
