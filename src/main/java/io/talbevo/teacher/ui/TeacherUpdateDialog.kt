/*
 * Shows an app-update dialog driven by a TeacherUpdateUiState and renders nothing until both a
 * manifest and a policy are present. A mandatory policy closes every dismiss path. An active
 * download also blocks dismissal and disables both buttons, so the user can only wait. Below the
 * heading, version and notes, a deadline card turns policy.remainingMs into days, hours, minutes
 * and seconds through countdownParts and lays them out as four CountdownPart tiles. State changes
 * belong to the caller: onDismiss and onUpdate are only forwarded, and the dialog redraws from
 * whatever state it is given next.
 */
package io.talbevo.teacher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.SystemUpdateAlt
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import io.talbevo.teacher.update.TeacherUpdateUiState

@Composable
fun TeacherUpdateDialog(state: TeacherUpdateUiState, onDismiss: () -> Unit, onUpdate: () -> Unit) {
    // A null manifest or policy removes the dialog entirely, and UpdateDeadlineCard depends on
    // this because it calls requireNotNull on the policy.
    val manifest = state.manifest ?: return
    val policy = state.policy ?: return
    // The dismissed flag hides only optional updates, so a mandatory update shows again even after
    // an earlier dismissal.
    if (state.dismissed && !policy.mandatory) return
    // onDismissRequest uses the same condition as the two dismiss properties, so back press and
    // outside clicks do nothing while the update is mandatory or downloading.
    Dialog(
        onDismissRequest = { if (!policy.mandatory && !state.downloading) onDismiss() },
        properties = DialogProperties(dismissOnBackPress = !policy.mandatory && !state.downloading, dismissOnClickOutside = !policy.mandatory && !state.downloading, usePlatformDefaultWidth = false),
    ) {
        // With the platform default width turned off, fillMaxWidth plus 20dp side padding lets the
        // card span the screen minus its margins.
        Surface(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).testTag("teacher_update_dialog"), shape = RoundedCornerShape(30.dp), color = MaterialTheme.colorScheme.surface, shadowElevation = 24.dp) {
            Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Surface(modifier = Modifier.size(76.dp), shape = RoundedCornerShape(23.dp), color = if (policy.mandatory) TeacherDanger.copy(alpha = 0.11f) else TeacherGoldSoft) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(if (policy.mandatory) Icons.Outlined.WarningAmber else Icons.Outlined.SystemUpdateAlt, null, modifier = Modifier.size(36.dp), tint = if (policy.mandatory) TeacherDanger else TeacherNavy)
                    }
                }
                // The heading is fixed for each branch and never reads policy.remainingMs; the
                // countdown card below shows the actual time left.
                Text(if (policy.mandatory) "تحديث إلزامي" else "تحديث مطلوب خلال 3 أيام", modifier = Modifier.padding(top = 18.dp), color = if (policy.mandatory) TeacherDanger else TeacherGold, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text("مسار للمعلم ${manifest.version}", modifier = Modifier.padding(top = 5.dp), color = MaterialTheme.colorScheme.onSurface, fontSize = 25.sp, fontWeight = FontWeight.Bold)
                Text(manifest.notes, modifier = Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.61f), fontSize = 13.sp, lineHeight = 22.sp)
                UpdateDeadlineCard(state)
                if (state.downloading) {
                    // progress is read as a percentage, and null shows as 0, so a progress of 45
                    // fills the bar to 0.45.
                    LinearProgressIndicator(progress = { (state.progress ?: 0) / 100f }, modifier = Modifier.fillMaxWidth().padding(top = 18.dp).height(7.dp), color = TeacherGold, trackColor = TeacherGoldSoft)
                    Text("جارٍ تنزيل التحديث… ${state.progress ?: 0}%", modifier = Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.58f), fontSize = 12.sp)
                }
                // The error text is shown whenever errorMessage is set, whether or not a download
                // is running.
                state.errorMessage?.let { Text(it, modifier = Modifier.fillMaxWidth().padding(top = 13.dp), color = TeacherDanger, fontSize = 12.sp) }
                Row(Modifier.fillMaxWidth().padding(top = 20.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // With weights of 0.42 and 1, the update button takes about 1 / 1.42 ≈ 70% of
                    // the row's weighted width whenever this button is present.
                    if (!policy.mandatory) TextButton(onClick = onDismiss, modifier = Modifier.weight(.42f).height(55.dp), enabled = !state.downloading) { Text("لاحقاً") }
                    // The same onUpdate runs whichever label is shown; needsInstallPermission only
                    // changes the text, and the caller decides what the tap does.
                    Button(onClick = onUpdate, modifier = Modifier.weight(1f).height(55.dp).testTag("teacher_update_button"), enabled = !state.downloading, shape = RoundedCornerShape(17.dp), colors = ButtonDefaults.buttonColors(containerColor = TeacherNavy)) {
                        // While downloading, a spinner replaces the icon and label; the button is
                        // disabled at the same time, so a second tap cannot start another
                        // download.
                        if (state.downloading) CircularProgressIndicator(Modifier.size(21.dp), color = Color.White, strokeWidth = 2.dp) else {
                            Icon(Icons.Outlined.SystemUpdateAlt, null)
                            Spacer(Modifier.size(8.dp))
                            Text(if (state.needsInstallPermission) "السماح بالتثبيت" else "تنزيل وتثبيت", fontWeight = FontWeight.Bold)
                        }
                    }
                }
                Text("يتم التحقق من حجم الملف وبصمته الأمنية قبل فتح المثبّت.", modifier = Modifier.padding(top = 14.dp), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f), fontSize = 10.sp)
            }
        }
    }
}

@Composable
private fun UpdateDeadlineCard(state: TeacherUpdateUiState) {
    // This throws if policy is null; the only caller reaches this point after its own null return,
    // so the check holds there.
    val policy = requireNotNull(state.policy)
    val background = if (policy.mandatory) TeacherDanger.copy(alpha = 0.08f) else TeacherGoldSoft.copy(alpha = 0.72f)
    Surface(modifier = Modifier.fillMaxWidth().padding(top = 18.dp), shape = RoundedCornerShape(19.dp), color = background) {
        Column(Modifier.padding(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(if (policy.mandatory) Icons.Outlined.WarningAmber else Icons.Outlined.Schedule, null, modifier = Modifier.size(19.dp), tint = if (policy.mandatory) TeacherDanger else TeacherNavy)
                Text(
                    text = when {
                        policy.forceUpdate -> "يلزم تثبيت هذا التحديث الآن للمتابعة"
                        policy.mandatory -> "انتهت مهلة التحديث ويلزم تثبيته للمتابعة"
                        else -> "الوقت المتبقي قبل أن يصبح التحديث إلزاميًا"
                    },
                    color = if (policy.mandatory) TeacherDanger else TeacherNavy,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            if (!policy.mandatory) {
                // This is recomputed on each recomposition, and nothing here schedules ticks, so
                // the tiles change only when the state brings a new remainingMs.
                val parts = countdownParts(policy.remainingMs)
                Row(Modifier.fillMaxWidth().padding(top = 13.dp), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                    CountdownPart(parts.days, "يوم", Modifier.weight(1f)); CountdownPart(parts.hours, "ساعة", Modifier.weight(1f)); CountdownPart(parts.minutes, "دقيقة", Modifier.weight(1f)); CountdownPart(parts.seconds, "ثانية", Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
private fun CountdownPart(value: Long, label: String, modifier: Modifier = Modifier) {
    Surface(modifier = modifier, shape = RoundedCornerShape(13.dp), color = Color.White.copy(alpha = 0.72f)) {
        Column(Modifier.padding(vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Values are padded to at least two digits, so 5 shows as "05" and 123 days stays
            // "123".
            Text(value.toString().padStart(2, '0'), color = TeacherNavy, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(label, color = TeacherMuted, fontSize = 9.sp)
        }
    }
}

private fun countdownParts(milliseconds: Long): CountdownParts {
    // Negative values count as zero; partial seconds round up.
    var remaining = (milliseconds.coerceAtLeast(0) + 999) / 1_000
    // Days are not capped, so a long deadline simply shows a larger day count.
    val days = remaining / 86_400; remaining %= 86_400
    val hours = remaining / 3_600; remaining %= 3_600
    val minutes = remaining / 60
    val seconds = remaining % 60
    return CountdownParts(days, hours, minutes, seconds)
}
