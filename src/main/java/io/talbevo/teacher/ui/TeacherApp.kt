/*
 * Top-level Compose UI for the teacher app. TeacherApp collects the main and update view-model
 * states and shows exactly one screen: a restoring spinner, sign-in, the live room while a join is
 * held locally, or the tabbed home. On home, class cards call start, end and join on the view
 * model. A successful join hands a TeacherJoin up through onJoined, which sets the join and swaps
 * in LiveRoomScreen until its onBack clears it. The assignments tab switches between a list, a
 * read-only submissions view and a creation form, and the update dialog is drawn over whichever
 * screen is showing.
 */
package io.talbevo.teacher.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.talbevo.teacher.R
import io.talbevo.teacher.data.TeacherAssignment
import io.talbevo.teacher.data.TeacherClass
import io.talbevo.teacher.data.TeacherDate
import io.talbevo.teacher.data.TeacherJoin
import io.talbevo.teacher.data.TeacherUiState
import io.talbevo.teacher.data.TeacherUser
import io.talbevo.teacher.data.TeacherViewModel
import io.talbevo.teacher.update.TeacherUpdateViewModel

/**
 * Screen choice comes from two sources: the view model's state and the join held here in plain
 * remember. The join survives recomposition but not recreation of the activity.
 */
@Composable
fun TeacherApp(viewModel: TeacherViewModel, updateViewModel: TeacherUpdateViewModel, onInstallUpdate: () -> Unit) {
    val state by viewModel.state.collectAsState()
    val update by updateViewModel.state.collectAsState()
    // The live room stays open while a join is held; leaving drops it.
    var join by remember { mutableStateOf<TeacherJoin?>(null) }
    MASARTeacherTheme {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Box(Modifier.safeDrawingPadding()) {
                val user = state.user
                // Copied into a local val because the delegated join property cannot be smart-cast
                // inside the when branches.
                val room = join
                // Branch order matters: restoring wins first, and a null user shows sign-in even
                // while a join is held.
                when {
                    state.restoring -> Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = TeacherGold)
                        Text("جارٍ استعادة الجلسة…", modifier = Modifier.padding(top = 12.dp), color = TeacherMuted)
                    }
                    user == null -> SignInScreen(state, viewModel::signIn)
                    // onBack clears the join before calling leaveRoom, so the next composition
                    // already shows home. onEnd ends the class this room was opened for.
                    room != null -> LiveRoomScreen(room, onEnd = { viewModel.endClass(room.roomClass) }, onBack = { join = null; viewModel.leaveRoom() })
                    else -> HomeScreen(state, user, viewModel, onJoined = { join = it }, onCheckUpdates = updateViewModel::retryCheck)
                }
            }
        }
        // Placed outside the Surface's when, so an update prompt can appear over any of the
        // screens.
        TeacherUpdateDialog(update, onDismiss = updateViewModel::dismiss, onUpdate = onInstallUpdate)
    }
}

/**
 * The identifier and PIN use rememberSaveable, so typed values survive recreation. They are passed
 * to onSignIn exactly as typed, untrimmed.
 */
@Composable
private fun SignInScreen(state: TeacherUiState, onSignIn: (String, String) -> Unit) {
    var identifier by rememberSaveable { mutableStateOf("") }
    var pin by rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Image(painterResource(R.drawable.welcome_hero), null, Modifier.fillMaxWidth().height(150.dp).clip(RoundedCornerShape(24.dp)), contentScale = ContentScale.Crop)
        Text("مرحبًا بك في مسار للمعلم", modifier = Modifier.padding(top = 20.dp), color = TeacherNavy, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text("ادخل برقمك التعريفي ورمز الدخول", modifier = Modifier.padding(top = 6.dp), color = TeacherMuted)
        OutlinedTextField(identifier, { identifier = it }, Modifier.fillMaxWidth().padding(top = 20.dp), label = { Text("الرقم التعريفي") }, singleLine = true)
        // Masked and given a numeric password keyboard; the field itself accepts any text.
        OutlinedTextField(pin, { pin = it }, Modifier.fillMaxWidth().padding(top = 12.dp), label = { Text("رمز الدخول") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
        state.error?.let { Text(it, modifier = Modifier.fillMaxWidth().padding(top = 12.dp), color = TeacherDanger) }
        // Enabled only when both fields are non-blank and no sign-in is already running, which
        // blocks double submits.
        Button(onClick = { onSignIn(identifier, pin) }, modifier = Modifier.fillMaxWidth().padding(top = 20.dp).height(52.dp), enabled = !state.authenticating && identifier.isNotBlank() && pin.isNotBlank(), colors = ButtonDefaults.buttonColors(containerColor = TeacherNavy)) {
            // The spinner replaces the label for as long as authenticating is true.
            if (state.authenticating) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp) else Text("دخول", fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * The tab index is saved across recreation. 0 shows classes, 1 shows assignments, and any other
 * value shows the settings column.
 */
@Composable
private fun HomeScreen(state: TeacherUiState, user: TeacherUser, viewModel: TeacherViewModel, onJoined: (TeacherJoin) -> Unit, onCheckUpdates: () -> Unit) {
    var tab by rememberSaveable { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(R.drawable.masar_app_icon), null, Modifier.size(44.dp))
            Column(Modifier.padding(horizontal = 12.dp)) {
                Text(user.name, color = TeacherNavy, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(user.publicId, color = TeacherMuted, fontSize = 12.sp)
            }
        }
        // A shared error row above every tab. Hide clears it through the view model rather than
        // locally.
        state.error?.let {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(it, modifier = Modifier.weight(1f), color = TeacherDanger, fontSize = 13.sp)
                TextButton(onClick = viewModel::clearError) { Text("إخفاء") }
            }
        }
        Box(Modifier.weight(1f)) {
            when (tab) {
                0 -> ClassesTab(state, viewModel, onJoined)
                1 -> AssignmentsTab(state, viewModel)
                else -> Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedButton(onClick = onCheckUpdates, modifier = Modifier.fillMaxWidth()) { Text("التحقق من التحديثات") }
                    Button(onClick = viewModel::signOut, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = TeacherDanger)) { Text("تسجيل الخروج") }
                }
            }
        }
        // Zero insets, because the outer Box already applies safeDrawingPadding and default insets
        // would pad the bar a second time.
        NavigationBar(containerColor = TeacherSurface, windowInsets = WindowInsets(0)) {
            // List order sets the tab numbers used in the when above: classes 0, assignments 1,
            // settings 2.
            listOf(R.drawable.tab_private_classes to "الحصص", R.drawable.tab_smart_tests to "الواجبات", R.drawable.tab_settings to "الإعدادات").forEachIndexed { index, (icon, label) ->
                NavigationBarItem(selected = tab == index, onClick = { tab = index }, icon = { Icon(painterResource(icon), null, Modifier.size(22.dp)) }, label = { Text(label) })
            }
        }
    }
}

/**
 * Refresh is disabled while loading. The empty-state text shows only when loading has finished
 * with no classes.
 */
@Composable
private fun ClassesTab(state: TeacherUiState, viewModel: TeacherViewModel, onJoined: (TeacherJoin) -> Unit) {
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("حصصي", modifier = Modifier.weight(1f), color = TeacherNavy, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                TextButton(onClick = viewModel::refresh, enabled = !state.loadingClasses) { Text("تحديث") }
            }
            if (state.loadingClasses) LinearProgressIndicator(Modifier.fillMaxWidth(), color = TeacherGold)
            else if (state.classes.isEmpty()) Text("لا توجد حصص بعد", color = TeacherMuted)
        }
        // A card is busy when the view model's workingClassId equals its id. Join passes onJoined
        // through so a successful join can open the live room.
        items(state.classes, key = { it.id }) { item ->
            ClassCard(item, busy = state.workingClassId == item.id, onStart = { viewModel.startClass(item) }, onEnd = { viewModel.endClass(item) }, onJoin = { viewModel.joinClass(item, onJoined) })
        }
    }
}

/**
 * busy takes precedence over live. A live class offers join and end, and any other class offers
 * only start.
 */
@Composable
private fun ClassCard(item: TeacherClass, busy: Boolean, onStart: () -> Unit, onEnd: () -> Unit, onJoin: () -> Unit) {
    Card(colors = CardDefaults.cardColors(containerColor = TeacherSurface)) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(item.title, modifier = Modifier.weight(1f), color = TeacherInk, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                if (item.live) Surface(shape = RoundedCornerShape(50), color = TeacherGreen) { Text("مباشرة الآن", modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp), color = Color.White, fontSize = 11.sp) }
            }
            Text("${item.kindLabel} · ${item.studentCountLabel}", color = TeacherMuted, fontSize = 13.sp)
            Text(item.scheduleLabel, color = TeacherMuted, fontSize = 13.sp)
            // Names are joined with the Arabic comma and shown only when the roster is non-empty.
            if (item.rosterNames.isNotEmpty()) Text(item.rosterNames.joinToString("، "), modifier = Modifier.padding(top = 4.dp), color = TeacherInk, fontSize = 13.sp)
            Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                when {
                    busy -> CircularProgressIndicator(Modifier.size(24.dp), color = TeacherGold, strokeWidth = 2.dp)
                    item.live -> {
                        Button(onClick = onJoin, colors = ButtonDefaults.buttonColors(containerColor = TeacherGreen)) { Text("دخول الحصة") }
                        OutlinedButton(onClick = onEnd) { Text("إنهاء الحصة", color = TeacherDanger) }
                    }
                    else -> Button(onClick = onStart, colors = ButtonDefaults.buttonColors(containerColor = TeacherNavy)) { Text("بدء الحصة") }
                }
            }
        }
    }
}

/**
 * Creating takes precedence over an open assignment. The open one is kept as an id and looked up
 * on every state change, so it shows refreshed data.
 */
@Composable
private fun AssignmentsTab(state: TeacherUiState, viewModel: TeacherViewModel) {
    var creating by rememberSaveable { mutableStateOf(false) }
    var openId by rememberSaveable { mutableStateOf<String?>(null) }
    // If the id no longer matches any assignment, open is null and the list shows even though
    // openId is still set.
    val open = state.assignments.firstOrNull { it.id == openId }
    when {
        // The form closes on cancel or through the lambda given to createAssignment.
        creating -> AssignmentForm(state, onCancel = { creating = false }) { classId, title, instructions, answerType, options, correct ->
            viewModel.createAssignment(classId, title, instructions, answerType, options, correct) { creating = false }
        }
        open != null -> Submissions(open, onBack = { openId = null })
        else -> LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("الواجبات", modifier = Modifier.weight(1f), color = TeacherNavy, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    // Disabled with no classes, since the form needs a class to attach the
                    // assignment to.
                    Button(onClick = { creating = true }, enabled = state.classes.isNotEmpty(), colors = ButtonDefaults.buttonColors(containerColor = TeacherGold)) { Text("واجب جديد") }
                }
                if (state.assignments.isEmpty()) Text("لا توجد واجبات بعد", color = TeacherMuted)
            }
            items(state.assignments, key = { it.id }) { item ->
                Card(Modifier.fillMaxWidth().clickable { openId = item.id }, colors = CardDefaults.cardColors(containerColor = TeacherSurface)) {
                    Column(Modifier.padding(16.dp)) {
                        Text(item.title, color = TeacherInk, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                        Text(item.classTitle, color = TeacherMuted, fontSize = 13.sp)
                        Text("${item.typeLabel} · ${item.progressLabel}", color = TeacherNavySoft, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}

/**
 * Read-only view of one assignment: its options, with the correct one marked, and one card per
 * submission.
 */
@Composable
private fun Submissions(assignment: TeacherAssignment, onBack: () -> Unit) {
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            TextButton(onClick = onBack) { Text("رجوع إلى الواجبات") }
            Text(assignment.title, color = TeacherNavy, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(assignment.instructions, color = TeacherInk)
            Text("${assignment.typeLabel} · ${assignment.progressLabel}", color = TeacherMuted, fontSize = 13.sp)
            // The option whose id equals correctOptionId gets a check mark and green text; the
            // others get a bullet.
            assignment.options.forEach { option ->
                Text(if (option.id == assignment.correctOptionId) "✓ ${option.text}" else "• ${option.text}", color = if (option.id == assignment.correctOptionId) TeacherGreen else TeacherInk)
            }
            if (assignment.submissions.isEmpty()) Text("لم يسلّم أحد بعد", color = TeacherMuted)
        }
        items(assignment.submissions) { submission ->
            Card(colors = CardDefaults.cardColors(containerColor = TeacherSurface)) {
                Column(Modifier.fillMaxWidth().padding(14.dp)) {
                    // Falls back to the student field when the display name is blank.
                    Text(submission.studentName.ifBlank { submission.student }, color = TeacherInk, fontWeight = FontWeight.Bold)
                    // Shows the selected option text first, then the text answer, then a dash when
                    // both are null.
                    Text(submission.selectedOptionText ?: submission.textAnswer ?: "—", color = TeacherInk)
                    // isCorrect is nullable; null shows no verdict line at all.
                    when (submission.isCorrect) {
                        true -> Text("إجابة صحيحة", color = TeacherGreen, fontSize = 12.sp)
                        false -> Text("إجابة خاطئة", color = TeacherDanger, fontSize = 12.sp)
                        null -> Unit
                    }
                    // Formats the submission time with TeacherDate.display, passing a fallback
                    // text for when no time is shown.
                    Text(TeacherDate.display(submission.submittedAt, "وقت التسليم غير معروف"), color = TeacherMuted, fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * Collects a new assignment and hands it to onCreate as a class id, title, instructions, answer
 * type, option texts and correct index.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AssignmentForm(
    state: TeacherUiState,
    onCancel: () -> Unit,
    onCreate: (classId: String, title: String, instructions: String, answerType: String, options: List<String>, correct: Int?) -> Unit,
) {
    // Defaults to the first class. With no classes it stays null, which keeps the create button
    // disabled.
    var classId by rememberSaveable { mutableStateOf(state.classes.firstOrNull()?.id) }
    var title by rememberSaveable { mutableStateOf("") }
    var instructions by rememberSaveable { mutableStateOf("") }
    var multipleChoice by rememberSaveable { mutableStateOf(false) }
    // Starts with two blank options. It is held with remember rather than rememberSaveable, so it
    // restarts from two blanks when state is restored.
    val options = remember { mutableStateListOf("", "") }
    // Index into options for the correct answer; saved across recreation.
    var correct by rememberSaveable { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("واجب جديد", color = TeacherNavy, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            state.classes.forEach { item -> FilterChip(selected = classId == item.id, onClick = { classId = item.id }, label = { Text(item.title) }) }
        }
        OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("عنوان الواجب") }, singleLine = true)
        OutlinedTextField(instructions, { instructions = it }, Modifier.fillMaxWidth(), label = { Text("التعليمات") }, minLines = 2)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = !multipleChoice, onClick = { multipleChoice = false }, label = { Text("إجابة كتابية") })
            FilterChip(selected = multipleChoice, onClick = { multipleChoice = true }, label = { Text("اختيار من متعدد") })
        }
        if (multipleChoice) {
            // The marked option is the correct one.
            options.forEachIndexed { index, option ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Selecting a radio button stores that option's index as the correct answer.
                    RadioButton(selected = correct == index, onClick = { correct = index })
                    OutlinedTextField(option, { options[index] = it }, Modifier.weight(1f), label = { Text("الخيار ${index + 1}") }, singleLine = true)
                }
            }
            // Appends one blank option; the list only grows here.
            TextButton(onClick = { options.add("") }) { Text("إضافة خيار") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // For example, multiple choice with options [" a ", "b"] and correct 1 sends ["a",
            // "b"] and 1. Text mode sends "text" and a null index, while still passing the trimmed
            // options. classId.orEmpty never yields empty here, since the button needs a non-null
            // classId.
            Button(
                onClick = { onCreate(classId.orEmpty(), title.trim(), instructions.trim(), if (multipleChoice) "multiple_choice" else "text", options.map(String::trim), if (multipleChoice) correct else null) },
                enabled = classId != null && title.isNotBlank() && !state.creatingAssignment,
                colors = ButtonDefaults.buttonColors(containerColor = TeacherNavy),
            ) { Text("إنشاء الواجب") }
            // Cancel only closes the form.
            TextButton(onClick = onCancel) { Text("إلغاء") }
        }
    }
}
