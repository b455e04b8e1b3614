/*
 * Pairs a login token string with its TeacherUser.
 */
package io.talbevo.teacher.data

data class TeacherLogin(
    val token: String,
    val user: TeacherUser,
)
