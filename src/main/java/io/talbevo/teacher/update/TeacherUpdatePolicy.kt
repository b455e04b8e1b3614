/*
 * evaluate's result: mandatory flag, time left before forcing, and clock used.
 */
package io.talbevo.teacher.update

data class TeacherUpdatePolicy(
    val mandatory: Boolean,
    val forceUpdate: Boolean,
    val remainingMs: Long,
    val trustedNow: Long
)
