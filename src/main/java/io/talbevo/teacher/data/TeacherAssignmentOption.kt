/*
 * One answer choice of an assignment, parsed from JSON with missing fields read as empty strings.
 */
package io.talbevo.teacher.data

import org.json.JSONObject

data class TeacherAssignmentOption(
    val id: String,
    val text: String
) {
    companion object {
        fun fromJson(json: JSONObject) = TeacherAssignmentOption(
            id = json.string("id"),
            text = json.string("text")
        )
    }
}
