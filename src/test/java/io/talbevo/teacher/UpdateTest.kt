/*
 * Tests the update flow against UpdateServer offering versionCode 9, which is above the 8 that
 * AppTest sets. It covers the optional dialog with its countdown, a mandatory update, a cached
 * manifest used offline, and a manual check. It also covers the download, the install-permission
 * detour, the installer intent and a failed hash check. Tests change UpdateServer's fields
 * mid-test to control what the next check sees.
 */
package io.talbevo.teacher

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import io.talbevo.teacher.stubs.UpdateServer
import io.talbevo.teacher.update.TeacherUpdateViewModel
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Updates that the update server stand-in offers: release 1.0.8, versionCode 9. */
class UpdateTest : AppTest() {
    @Before
    fun offer() {
        // JUnit runs the superclass @Before first, so this overrides the 8 set by AppTest.fresh.
        UpdateServer.versionCode = 9
    }

    @Test
    fun anOptionalUpdateShowsWithItsCountdownAndLaterHidesIt() {
        launch()
        // The 72-hour window derived by the manifest parser shows as three days.
        waitFor("تحديث مطلوب خلال 3 أيام")
        compose.onNodeWithText("مسار للمعلم 1.0.8").assertExists()
        compose.onNodeWithText("يوم").assertExists()
        click("لاحقاً")
        waitGone("مسار للمعلم 1.0.8")
    }

    @Test
    fun aMandatoryUpdateCannotBeDismissed() {
        UpdateServer.mandatory = true
        val scenario = launch()
        waitFor("تحديث إلزامي")
        compose.onAllNodesWithText("لاحقاً").assertCountEquals(0)
        // Calling dismiss on the view model directly proves that a mandatory update ignores
        // dismissal, not only that its button is hidden.
        scenario.onActivity { ViewModelProvider(it)[TeacherUpdateViewModel::class.java].dismiss() }
        compose.onNodeWithText("تحديث إلزامي").assertExists()
    }

    @Test
    fun aCheckOnDemandThatFindsNoNewerReleaseClearsTheDialogAndOfflineTheCachedManifestStands() {
        val first = launch()
        waitFor("مسار للمعلم 1.0.8")
        first.close()
        // The offline second launch still shows release 1.0.8, so the manifest fetched by the
        // first launch is kept across launches.
        UpdateServer.online = false
        launch()
        waitFor("مسار للمعلم 1.0.8")
        click("لاحقاً")
        signIn()
        waitFor("حصصي")
        UpdateServer.online = true
        // Back online with no newer release, a manual check from settings clears the dialog.
        UpdateServer.versionCode = 8
        click("الإعدادات")
        click("التحقق من التحديثات")
        waitGone("مسار للمعلم 1.0.8")
    }

    @Test
    fun theDownloadIsVerifiedAndTheInstallerOpensOnceInstallsAreAllowed() {
        val scenario = launch()
        waitFor("تنزيل وتثبيت")
        click("تنزيل وتثبيت")
        // Installs are not yet allowed, so the app opens the unknown-sources settings. By then the
        // file is already in cacheDir/teacher-updates with the server's exact bytes.
        waitFor("السماح بالتثبيت")
        scenario.onActivity { activity ->
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
            assertArrayEquals(UpdateServer.file, File(activity.cacheDir, "teacher-updates/${UpdateServer.fileName}").readBytes())
            shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        }
        // Resuming the activity makes it see the new permission and start the installer.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        scenario.onActivity { activity ->
            val installer = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, installer.action)
            assertEquals("application/vnd.android.package-archive", installer.type)
            // The APK is handed to the installer as a content URI under the app's updates
            // authority, with a read grant.
            assertEquals("content://io.talbevo.teacher.updates/teacher_updates/${UpdateServer.fileName}", installer.data.toString())
            assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        }
        // A second resume starts nothing, so the installer opens only once.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        scenario.onActivity { assertNull(shadowOf(it).nextStartedActivity) }
        waitFor("تنزيل وتثبيت")
    }

    @Test
    fun aFileChangedAfterTheManifestFailsTheHashCheckAndLeavesNothing() {
        val scenario = launch()
        waitFor("تنزيل وتثبيت")
        // Changing the bytes after the manifest was fetched makes the checksum differ. The failure
        // must leave the update directory empty.
        UpdateServer.file = UpdateServer.file.reversedArray()
        click("تنزيل وتثبيت")
        waitFor("تعذر التحقق من سلامة التحديث")
        scenario.onActivity { assertEquals(emptyList<String>(), File(it.cacheDir, "teacher-updates").list()!!.toList()) }
    }
}
