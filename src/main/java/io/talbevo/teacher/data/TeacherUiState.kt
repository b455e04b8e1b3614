/*
 * Immutable snapshot of the teacher session, class and assignment lists, busy flags and error
 * text; restoring starts true, so the first state shows a session restore in progress.
 */
package io.talbevo.teacher.data

data class TeacherUiState(
    val restoring: Boolean = true,
    val authenticating: Boolean = false,
    val token: String? = null,
    val user: TeacherUser? = null,
    val classes: List<TeacherClass> = emptyList(),
    val assignments: List<TeacherAssignment> = emptyList(),
    val loadingClasses: Boolean = false,
    val creatingAssignment: Boolean = false,
    val workingClassId: String? = null,
    val activeClass: TeacherClass? = null,
    val error: String? = null,
)
