/*
 * Converts hand-raise and speak-permission state between string attribute maps, JSON packets and a
 * ClassroomFloorState, and orders roster entries by that state. A packet built by encode is read
 * back by decode, which lowercases the identity. applying then folds the packet into a state.
 * stateFrom and attributesFrom round-trip the same three fields, writing flags as "1" or "0".
 * Granting speech also clears a raised hand, so one packet both lowers the hand and lets the
 * participant speak.
 */
package io.talbevo.teacher.live

import org.json.JSONObject

/** Helpers for hand-raise and speak-permission state. */
object ClassroomFloor {
    const val TOPIC = "masar.floor"
    const val HAND_RAISED_KEY = "masar.handRaised"
    const val HAND_RAISED_AT_KEY = "masar.handRaisedAt"
    const val CAN_SPEAK_KEY = "masar.canSpeak"

    /**
     * Trims and lowercases, so " ABC " and "abc" give the same key; null becomes the empty string.
     */
    fun identity(value: String?) = value.orEmpty().trim().lowercase()

    /** True when both values have the same non-empty identity. */
    fun namesMatch(value: String?, other: String?): Boolean {
        val name = identity(value); return name.isNotEmpty() && name == identity(other)
    }

    /**
     * A null map or missing keys give false flags, and a missing or unparsable timestamp gives 0.
     */
    fun stateFrom(attributes: Map<String, String>?) = ClassroomFloorState(
        handRaised = attributes.orEmpty()[HAND_RAISED_KEY].isOn(),
        handRaisedAt = attributes.orEmpty()[HAND_RAISED_AT_KEY]?.toLongOrNull() ?: 0,
        canSpeak = attributes.orEmpty()[CAN_SPEAK_KEY].isOn(),
    )

    fun attributesFrom(state: ClassroomFloorState) = mapOf(
        HAND_RAISED_KEY to if (state.handRaised) "1" else "0",
        HAND_RAISED_AT_KEY to state.handRaisedAt.toString(),
        CAN_SPEAK_KEY to if (state.canSpeak) "1" else "0",
    )

    /**
     * Optional fields are written only when non-null; decode reads an absent field as false or 0.
     */
    fun encode(type: String, identity: String, raised: Boolean? = null,
               allowed: Boolean? = null, at: Long? = null): ByteArray =
        JSONObject().put("v", 1).put("type", type).put("identity", identity).apply {
            raised?.let { put("raised", it) }
            allowed?.let { put("allowed", it) }
            at?.let { put("at", it) }
        }.toString().toByteArray()

    /** Decode a packet; rejects an unknown type or an empty identity. */
    fun decode(data: ByteArray): ClassroomFloorPacket? {
        // Malformed input returns null instead of throwing.
        val json = runCatching { JSONObject(String(data)) }.getOrNull() ?: return null
        val type = json.optString("type")
        if (type != "hand" && type != "speak") return null
        // Normalized the same way as identity(), so the result can be compared with namesMatch.
        val identity = identity(json.optString("identity"))
        if (identity.isEmpty()) return null
        return ClassroomFloorPacket(type, identity, json.bool("raised"),
            json.bool("allowed"), json.optLong("at"))
    }

    /** Apply a packet to the given state. */
    fun applying(packet: ClassroomFloorPacket,
                 current: ClassroomFloorState = ClassroomFloorState()): ClassroomFloorState =
        if (packet.type == "hand") {
            // A raise keeps the sender's time if it is positive, otherwise stamps the local clock;
            // a lowered hand resets the time to 0.
            current.copy(handRaised = packet.raised,
                handRaisedAt = if (packet.raised) packet.at.takeIf { it > 0 } ?: System.currentTimeMillis() else 0)
        } else {
            // A grant lowers the hand and clears its time; a revoke leaves the hand as it was.
            current.copy(canSpeak = packet.allowed,
                handRaised = if (packet.allowed) false else current.handRaised,
                handRaisedAt = if (packet.allowed) 0 else current.handRaisedAt)
        }

    /** Order: raised hands first, most recent first, then speakers, then roster order. */
    fun sort(entries: List<ClassroomRosterEntry>): List<ClassroomRosterEntry> =
        entries.sortedWith(::compareEntries)

    private fun compareEntries(a: ClassroomRosterEntry, b: ClassroomRosterEntry): Int = when {
        a.handRaised != b.handRaised -> if (a.handRaised) -1 else 1
        // Times are compared only when both hands are up, so a raise at 200 sorts before one at
        // 100.
        a.handRaised && b.handRaised && a.handRaisedAt != b.handRaisedAt ->
            b.handRaisedAt.compareTo(a.handRaisedAt)
        a.canSpeak != b.canSpeak -> if (a.canSpeak) -1 else 1
        else -> a.originalIndex.compareTo(b.originalIndex)
    }

    /**
     * Reuses identity(), so " YES " counts as on; anything else, including null, is off.
     */
    private fun String?.isOn() = when(identity(this)) { "1", "true", "yes" -> true; else -> false }
    /**
     * A number is true only if its Int value is nonzero, so 0.5 reads as false.
     */
    private fun JSONObject.bool(key: String) = when (val value = opt(key)) {
        is Boolean -> value; is Number -> value.toInt() != 0; is String -> value.isOn(); else -> false
    }
}
