/*
 * Models a class parsed from JSON and derives display labels from it: kind, student count, roster
 * names and a schedule string via TeacherDate.
 */
package io.talbevo.teacher.data

import org.json.JSONObject

data class TeacherClass(
    val id: String,
    val title: String,
    val kind: String,
    val teacher: String,
    val students: List<String>,
    val studentNames: List<String>,
    val live: Boolean,
    val scheduledAt: String?,
    val capacity: Int?,
    val myRole: String?,
    val canJoin: Boolean?,
) {
    /**
     * Only the exact kind "group" gets the group label; every other value gets the private-session
     * label.
     */
    val kindLabel: String get() = if (kind == "group") "مجموعة دراسية" else "حصة خاصة"

    /**
     * Counts students, not studentNames; zero and one have their own phrases, while a size of 3
     * gives "3" plus the plural word.
     */
    val studentCountLabel: String get() = when (students.size) {
        0 -> "لا يوجد طلاب بعد"
        1 -> "طالب واحد"
        else -> "${students.size} طلاب"
    }

    /**
     * Falls back to the raw students list only when studentNames is empty; the two lists' lengths
     * are never compared.
     */
    val rosterNames: List<String> get() = studentNames.ifEmpty { students }

    val scheduleLabel: String get() = TeacherDate.display(scheduledAt, "موعد يحدده المشرف")

    companion object {
        // live reads through optBoolean with a default of false, so a missing key means not live.
        fun fromJson(json: JSONObject): TeacherClass = TeacherClass(
            id = json.string("id"),
            title = json.string("title"),
            kind = json.string("kind"),
            teacher = json.string("teacher"),
            students = json.stringList("students"),
            studentNames = json.stringList("studentNames"),
            live = json.optBoolean("live", false),
            scheduledAt = json.nullableString("scheduledAt"),
            capacity = json.nullableInt("capacity"),
            myRole = json.nullableString("myRole"),
            canJoin = json.nullableBoolean("canJoin"),
        )
    }
}
