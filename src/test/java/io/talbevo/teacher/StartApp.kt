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
import io.talbevo.teacher.stubs.StubServer
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): MainActivity under Robolectric with the stand-ins up. -Dsteps gives what a user does, steps
 * separated by ';': "type LABEL=TEXT" types into the field with that label, "click TEXT" clicks what shows that text.
 * Then it prints the texts on the screen and draws the screen into target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        settle()
        System.getProperty("steps").orEmpty().split(';').map(String::trim).filter(String::isNotEmpty).forEach { step ->
            println("> $step")
            val (verb, argument) = step.split(' ', limit = 2)
            when (verb) {
                "type" -> argument.split('=', limit = 2).let { (label, text) -> compose.onNode(hasText(label) and hasSetTextAction()).performTextInput(text) }
                "click" -> compose.onAllNodesWithText(argument).onFirst().apply { runCatching { performScrollTo() } }.performClick()
                else -> error("unknown step: $step")
            }
            settle()
        }
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root -> println(texts(root).joinToString("\n")) }
        scenario.onActivity { activity ->
            val decor = activity.window.decorView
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

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" }) +
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap(::texts)
}
