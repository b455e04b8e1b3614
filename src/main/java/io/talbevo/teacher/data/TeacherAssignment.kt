/*
 * Immutable assignment model built by fromJson, which fills missing text fields with empty
 * strings, counts with zero and lists with empty lists. The Arabic type and progress labels are
 * computed again on each access.
 */
package io.talbevo.teacher.data

import org.json.JSONObject

data class TeacherAssignment(
    val id: String,
    val classId: String,
    val classTitle: String,
    val title: String,
    val instructions: String,
    val answerType: String,
    val options: List<TeacherAssignmentOption>,
    val correctOptionId: String?,
    val recipientCount: Int,
    val submittedCount: Int,
    val submissions: List<TeacherAssignmentSubmission>
) {
    /**
     * Any answerType other than exactly "multiple_choice" counts as a written answer, including
     * the empty string read from missing JSON.
     */
    val isMultipleChoice: Boolean get() = answerType == "multiple_choice"

    val typeLabel: String get() = if (isMultipleChoice) "اختيار من متعدد" else "إجابة كتابية"

    /**
     * For example, 3 submitted out of 10 recipients gives "3 من 10 سلّموا".
     */
    val progressLabel: String get() = "$submittedCount من $recipientCount سلّموا"

    companion object {
        fun fromJson(json: JSONObject) = TeacherAssignment(
            id = json.string("id"),
            classId = json.string("classId"),
            classTitle = json.string("classTitle"),
            title = json.string("title"),
            instructions = json.string("instructions"),
            answerType = json.string("answerType"),
            options = json.objectList("options") { TeacherAssignmentOption.fromJson(it) },
            correctOptionId = json.nullableString("correctOptionId"),
            recipientCount = json.optInt("recipientCount", 0),
            submittedCount = json.optInt("submittedCount", 0),
            submissions = json.objectList("submissions") { TeacherAssignmentSubmission.fromJson(it) }
        )
    }
}
