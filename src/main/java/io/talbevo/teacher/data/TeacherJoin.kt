/*
 * Bundles the LiveKit URL, token, role and class for joining a room.
 */
package io.talbevo.teacher.data

data class TeacherJoin(
    val livekitUrl: String,
    val token: String,
    val myRole: String,
    val roomClass: TeacherClass,
)
