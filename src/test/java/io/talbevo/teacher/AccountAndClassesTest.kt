/*
 * Tests sign-in, session restore and the class list by driving MainActivity through the AppTest
 * helpers. Some checks read the screen texts. Others read the "masar_teacher_session" shared
 * preferences that the app writes. The session tests read the stored "token" and "user" keys
 * directly, to prove that sign-in saved them and that sign-out or a refused token removed them.
 */
package io.talbevo.teacher

import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import io.talbevo.teacher.data.TeacherDate
import io.talbevo.teacher.data.TeacherUser
import io.talbevo.teacher.stubs.SchoolApi
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AccountAndClassesTest : AppTest() {
    /**
     * A getter rather than a stored value, so each read uses the Application of the current test.
     */
    private val session get() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("masar_teacher_session", Context.MODE_PRIVATE)

    @Test
    fun startWithoutSessionShowsSignIn() {
        launch()
        waitFor("دخول")
        compose.onNodeWithText("مرحبًا بك في مسار للمعلم").assertExists()
        compose.onNodeWithText("الرقم التعريفي").assertExists()
    }

    @Test
    fun wrongPinShowsTheServersMessageThenSignInSavesAndSignOutClears() {
        launch()
        // The default identifier "T-100" with a wrong pin, so the server's own rejection message
        // must reach the screen.
        signIn(pin = "0000")
        waitFor("الرقم التعريفي أو رمز الدخول غير صحيح")
        // The pin field still holds "0000", and typing without clearing it first would append to
        // it.
        compose.onNodeWithText("رمز الدخول").performTextClearance()
        type("رمز الدخول", "1234")
        click("دخول")
        waitFor("أ. سارة العلي")
        compose.onNodeWithText("MS-2041").assertExists()
        // The saved "user" must parse back through TeacherUser.fromJson. The `!!` fails the test
        // if sign-in stored nothing.
        val saved = TeacherUser.fromJson(JSONObject(session.getString("user", null)!!))
        assertEquals("T-100", saved.username)
        click("الإعدادات")
        click("تسجيل الخروج")
        waitFor("دخول")
        assertNull(session.getString("token", null))
    }

    @Test
    fun savedSessionIsRestoredAndRefreshedOrDroppedWhenRefused() {
        // Calls SchoolApi.handle directly, outside the app, to get a real token and user for
        // "T-200" before the activity starts. `.second` is the JSON body.
        val login = SchoolApi.handle("POST", "/teacher/login", null, JSONObject().put("identifier", "T-200").put("pin", "5678")).second
        // A wrong name is saved so the test can tell whether launching refreshed the user from the
        // server or only restored it.
        val stale = TeacherUser.fromJson(login.getJSONObject("user")).copy(name = "اسم قديم")
        session.edit { putString("token", login.getString("token")); putString("user", stale.toJson().toString()) }
        val first = launch()
        waitFor("أ. خالد الحربي")
        waitFor("علوم الصف السادس")
        assertEquals("أ. خالد الحربي", TeacherUser.fromJson(JSONObject(session.getString("user", null)!!)).name)
        // Closing the first activity makes the next launch read the session again from
        // preferences.
        first.close()
        // The server refuses this token, so the app must drop it and return to sign-in with the
        // session-expired message.
        session.edit { putString("token", "expired") }
        launch()
        waitFor("انتهت الجلسة، سجّل الدخول مجددًا")
        compose.onNodeWithText("دخول").assertExists()
        assertNull(session.getString("token", null))
    }

    @Test
    fun classesAreTheTeachersOwnWithTheirLabels() {
        signedIn()
        waitFor("رياضيات الصف السادس")
        compose.onNodeWithText("مجموعة دراسية · 3 طلاب").assertExists()
        // The expected text is built with TeacherDate.display, so the assertion follows whatever
        // time zone the test machine uses.
        compose.onNodeWithText(TeacherDate.display("2026-12-20T09:00:00Z", "")).assertExists()
        compose.onNodeWithText("ليلى أحمد، عمر سالم، نور حسن").assertExists()
        compose.onNodeWithText("حصة خاصة · طالب واحد").assertExists()
        compose.onNodeWithText("موعد يحدده المشرف").assertExists()
        // Class c3 is listed for this teacher as an observer only.
        compose.onAllNodesWithText("علوم الصف السادس").assertCountEquals(0)
    }

    @Test
    fun startAndEndAClass() {
        signedIn()
        waitFor("رياضيات الصف السادس")
        click("بدء الحصة")
        waitFor("مباشرة الآن")
        compose.onNodeWithText("دخول الحصة").assertExists()
        click("إنهاء الحصة")
        waitGone("مباشرة الآن")
        // After the class ends, both of the teacher's own classes offer the start button again, so
        // the count is 2.
        compose.onAllNodesWithText("بدء الحصة").assertCountEquals(2)
    }
}
