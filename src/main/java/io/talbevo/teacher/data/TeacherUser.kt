/*
 * Teacher account record that converts to and from JSONObject, so the view model can store it as a
 * string in preferences and rebuild it on restore.
 */
package io.talbevo.teacher.data

import org.json.JSONObject

data class TeacherUser(
    val id: String,
    val memberId: String?,
    val username: String,
    val name: String,
    val role: String,
) {
    /**
     * Falls back to username when memberId is null, empty or only whitespace.
     */
    val publicId: String get() = memberId?.takeIf(String::isNotBlank) ?: username

    fun toJson() = JSONObject()
        .put("id", id)
        .putNullable("memberId", memberId)
        .put("username", username)
        .put("name", name)
        .put("role", role)

    companion object {
        fun fromJson(json: JSONObject) = TeacherUser(
            json.string("id"),
            json.nullableString("memberId"),
            json.string("username"),
            json.string("name"),
            json.string("role"),
        )
    }
}
