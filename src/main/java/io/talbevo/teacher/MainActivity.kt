/*
 * Shows the app's Compose UI and gives it two view models that belong to this activity. Both come
 * from viewModels, are passed to TeacherApp, and the update model receives this activity when an
 * install is requested and on every resume.
 */
package io.talbevo.teacher

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import io.talbevo.teacher.data.TeacherViewModel
import io.talbevo.teacher.ui.TeacherApp
import io.talbevo.teacher.update.TeacherUpdateViewModel

class MainActivity : ComponentActivity() {
    /**
     * Activity-scoped, so the same instance survives configuration changes such as rotation.
     */
    private val teacherViewModel by viewModels<TeacherViewModel>()
    private val updateViewModel by viewModels<TeacherUpdateViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            TeacherApp(
                viewModel = teacherViewModel,
                updateViewModel = updateViewModel,
                onInstallUpdate = { updateViewModel.beginUpdate(this) },
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Also runs right after the first onCreate, not only on returns to the foreground.
        updateViewModel.onHostResumed(this)
    }
}
