/*
 * Holds one student's assignment answer, built from a JSON object by fromJson; the chosen option,
 * text answer, correctness and submission time may each be null on their own.
 */
package io.talbevo.teacher.data

import org.json.JSONObject

data class TeacherAssignmentSubmission(
    val student: String,
    val studentName: String,
    val selectedOptionId: String?,
    val selectedOptionText: String?,
    val textAnswer: String?,
    val isCorrect: Boolean?,
    val submittedAt: String?,
) {
    companion object {
        /**
         * student and studentName use the non-null string helper, while the other five keys go
         * through nullable helpers that match their nullable types.
         */
        fun fromJson(json: JSONObject): TeacherAssignmentSubmission = TeacherAssignmentSubmission(
            student = json.string("student"),
            studentName = json.string("studentName"),
            selectedOptionId = json.nullableString("selectedOptionId"),
            selectedOptionText = json.nullableString("selectedOptionText"),
            textAnswer = json.nullableString("textAnswer"),
            isCorrect = json.nullableBoolean("isCorrect"),
            submittedAt = json.nullableString("submittedAt"),
        )
    }
}
