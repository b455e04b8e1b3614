/*
 * Base class for the UI tests. It launches MainActivity under Robolectric on a fixed 400x1000dp
 * screen and gives subclasses text-based helpers to wait, click, type and sign in. StubServer is
 * started once per class and again before each test, and UpdateServer.versionCode is reset to 8
 * each time. Every scenario from launch() is recorded so that close() can tear it down after the
 * test.
 */
package io.talbevo.teacher

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import io.talbevo.teacher.stubs.StubServer
import io.talbevo.teacher.stubs.UpdateServer
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * MainActivity against the stand-ins, as a user drives it. The update server offers no newer release unless a test
 * says so.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun fresh() {
        // Robolectric gives each test a new Application; androidx keeps the first one's view-model factory.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        StubServer.start()
        UpdateServer.versionCode = 8
    }

    private val launched = mutableListOf<ActivityScenario<MainActivity>>()

    /**
     * Recording each scenario lets close() finish every activity, including when a test launches
     * more than once.
     */
    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also(launched::add)

    @After
    fun close() = launched.forEach { it.close() }

    /** The stand-ins answer on other threads; idling the main looper lets their answers reach the screen. */
    fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    /**
     * Passes as soon as at least one node shows the text. Fails after the 10-second limit of
     * waitUntil.
     */
    fun waitFor(text: String) = waitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    fun waitGone(text: String) = waitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * Acts on the first node with the text. performScrollTo throws when the node has no scrollable
     * parent; runCatching ignores that so the click still happens.
     */
    fun click(text: String) = compose.onAllNodesWithText(text).onFirst().apply { runCatching { performScrollTo() } }.performClick()

    /**
     * Requires the node to accept text input as well as show the label, so a button with the same
     * text is never matched.
     */
    fun type(label: String, text: String) = compose.onNode(hasText(label) and hasSetTextAction()).performTextInput(text)

    /**
     * The defaults are the "T-100" account with the pin that the server accepts. The tests rely on
     * this account's classes.
     */
    fun signIn(identifier: String = "T-100", pin: String = "1234") {
        waitFor("دخول")
        type("الرقم التعريفي", identifier)
        type("رمز الدخول", pin)
        click("دخول")
    }

    /**
     * Waiting for the heading of the class list means the sign-in finished before the scenario is
     * returned.
     */
    fun signedIn() = launch().also {
        signIn()
        waitFor("حصصي")
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun stubs() = StubServer.start()
    }
}
