/*
 * One roster row; originalIndex is its position in the input list and breaks ties when sorting.
 */
package io.talbevo.teacher.live

data class ClassroomRosterEntry(
    val username: String,
    val name: String,
    val originalIndex: Int,
    val connected: Boolean = false,
    val handRaised: Boolean = false,
    val handRaisedAt: Long = 0,
    val canSpeak: Boolean = false,
)
