/*
 * Runs the teacher session and class actions, publishing one StateFlow of TeacherUiState that each
 * action replaces through update and copy. On construction it restores a stored token and user
 * from private preferences. Sign-in and a successful restore both save the session and then call
 * refresh to load classes and assignments. Calls that need a login go through withToken, which
 * does nothing without a token and turns any thrown error into error text while clearing busy
 * flags. Class actions also pass through working, which marks one class busy and swaps the
 * returned class into the list by id.
 */
package io.talbevo.teacher.data

import android.app.Application
import android.content.Context
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class TeacherViewModel(
    application: Application
) : AndroidViewModel(application) {

    private val api = TeacherApi()
    /**
     * Holds the token and the user JSON under the TOKEN and USER keys; cleared on sign-out and on
     * a 401 during restore.
     */
    private val preferences = application.getSharedPreferences("masar_teacher_session", Context.MODE_PRIVATE)
    private val _state = MutableStateFlow(TeacherUiState())
    val state: StateFlow<TeacherUiState> = _state.asStateFlow()

    init {
        restoreSession()
    }

    /**
     * The saved session shows at once and is refreshed with GET /me; a 401 signs out, any other
     * failure keeps the saved session.
     */
    private fun restoreSession() {
        val token = preferences.getString(TOKEN, null)
        // A stored user that fails to parse becomes null, which is treated the same as having no
        // session.
        val user = preferences.getString(USER, null)?.let { runCatching { TeacherUser.fromJson(JSONObject(it)) }.getOrNull() }
        // A non-blank token and a parsed user are both required; otherwise restoring ends and the
        // state stays signed out.
        if (token.isNullOrBlank() || user == null) {
            _state.update { it.copy(restoring = false) }
            return
        }
        viewModelScope.launch {
            runCatching { api.profile(token) }.onSuccess { fresh ->
                saveSession(token, fresh)
                _state.update { it.copy(restoring = false, token = token, user = fresh) }
                // Called only after the token is in state, because withToken reads the token from
                // state and silently returns when it is null.
                refresh()
            }.onFailure { error ->
                if (error is TeacherApiException && error.statusCode == 401) {
                    preferences.edit { clear() }
                    _state.update { it.copy(restoring = false, error = error.userMessage()) }
                } else {
                    _state.update { it.copy(restoring = false, token = token, user = user, error = error.userMessage()) }
                }
            }
        }
    }

    fun signIn(identifier: String, pin: String) {
        // Ignores a repeat sign-in while a login is still in flight.
        if (_state.value.authenticating) return
        viewModelScope.launch {
            _state.update { it.copy(authenticating = true, error = null) }
            runCatching { api.login(identifier, pin) }.onSuccess { login ->
                saveSession(login.token, login.user)
                _state.update { it.copy(authenticating = false, token = login.token, user = login.user) }
                refresh()
            }.onFailure { error ->
                _state.update { it.copy(authenticating = false, error = error.userMessage()) }
            }
        }
    }

    fun signOut() {
        preferences.edit { clear() }
        // Builds a fresh state instead of copying, which drops the token, the lists and any error;
        // restoring is false so the sign-in screen shows.
        _state.value = TeacherUiState(restoring = false)
    }

    /**
     * Classes and then assignments are fetched one after the other and written together; if either
     * call throws, neither list changes and withToken clears loadingClasses.
     */
    fun refresh() = withToken { token ->
        _state.update { it.copy(loadingClasses = true) }
        val classes = api.classes(token)
        val assignments = api.assignments(token)
        _state.update { it.copy(loadingClasses = false, classes = classes, assignments = assignments) }
    }

    fun startClass(item: TeacherClass) = working(item) { token -> api.start(item, token) }

    fun endClass(item: TeacherClass) = working(item) { token -> api.end(item, token) }

    /**
     * The join goes to onJoined, which opens the live room.
     */
    fun joinClass(item: TeacherClass, onJoined: (TeacherJoin) -> Unit) = working(item) { token ->
        val join = api.join(item, token)
        // activeClass is set before onJoined runs, so the opened room already sees it in state.
        _state.update { it.copy(activeClass = join.roomClass) }
        onJoined(join)
        // Returned as the changed class, so working also swaps the room's class into the list.
        join.roomClass
    }

    fun leaveRoom() {
        _state.update { it.copy(activeClass = null) }
    }

    fun createAssignment(
        classId: String,
        title: String,
        instructions: String,
        answerType: String,
        options: List<String>,
        correctOptionIndex: Int?,
        onCreated: () -> Unit,
    ) = withToken { token ->
        _state.update { it.copy(creatingAssignment = true, error = null) }
        val created = api.createAssignment(classId, title, instructions, answerType, options, correctOptionIndex, token)
        // The new assignment is prepended, keeping newest first; onCreated runs only when creation
        // succeeds.
        _state.update { it.copy(creatingAssignment = false, assignments = listOf(created) + it.assignments) }
        onCreated()
    }

    fun clearError() {
        _state.update { it.copy(error = null) }
    }

    /**
     * Only one workingClassId is tracked, so overlapping calls overwrite it and whichever call
     * finishes first clears it.
     */
    private fun working(item: TeacherClass, call: suspend (String) -> TeacherClass) = withToken { token ->
        _state.update { it.copy(workingClassId = item.id, error = null) }
        val changed = call(token)
        // When no class has the returned id, map leaves the list unchanged.
        _state.update { it.copy(workingClassId = null, classes = it.classes.replacing(changed)) }
    }

    /**
     * Runs the call with the session's token; a failure ends every busy flag and shows its
     * message.
     */
    private fun withToken(call: suspend (String) -> Unit) {
        // With no token, nothing runs and no error is shown.
        val token = _state.value.token ?: return
        viewModelScope.launch {
            runCatching { call(token) }.onFailure { error ->
                _state.update {
                    // Every busy flag is cleared, whichever call failed.
                    it.copy(loadingClasses = false, creatingAssignment = false, workingClassId = null, error = error.userMessage())
                }
            }
        }
    }

    private fun saveSession(token: String, user: TeacherUser) {
        preferences.edit {
            putString(TOKEN, token)
            putString(USER, user.toJson().toString())
        }
    }

    /**
     * Keeps the list's order and size and replaces each element whose id matches.
     */
    private fun List<TeacherClass>.replacing(item: TeacherClass) = map { if (it.id == item.id) item else it }

    companion object {
        private const val TOKEN = "token"
        private const val USER = "user"
    }
}

/**
 * Uses a TeacherApiException message first, then any non-blank message, and otherwise the fixed
 * fallback text; for example, an exception with a blank message gets the fallback.
 */
private fun Throwable.userMessage(): String =
    (this as? TeacherApiException)?.message ?: message?.takeIf(String::isNotBlank) ?: "تعذر إكمال العملية"
