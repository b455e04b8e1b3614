/*
 * One decoded floor message; raised applies to hand packets, allowed to speak packets.
 */
package io.talbevo.teacher.live

data class ClassroomFloorPacket(val type: String, val identity: String, val raised: Boolean = false,
    val allowed: Boolean = false, val at: Long = 0)
