/*
 * One participant's floor flags, converted to and from attribute maps by ClassroomFloor.
 */
package io.talbevo.teacher.live

data class ClassroomFloorState(
    val handRaised: Boolean = false,
    val handRaisedAt: Long = 0,
    val canSpeak: Boolean = false,
)
