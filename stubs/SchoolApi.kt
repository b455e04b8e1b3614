// Stand-in of the school API at https://api.schoolapp.example, holding its own small data and doing the work of the
// endpoints that TeacherApi calls: it checks PINs and tokens, lists classes with the caller's role in each, starts and
// ends classes, issues live-room tokens for the LiveKit stand-in, and stores assignments. Reached through StubServer.
package io.talbevo.teacher.stubs

import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object SchoolApi {
    const val LIVEKIT_URL = "wss://live.schoolapp.example"

    private class Teacher(val id: String, val username: String, val memberId: String?, val name: String, val pin: String)

    private val teachers = listOf(
        Teacher("t1", "T-100", "MS-2041", "أ. سارة العلي", "1234"),
        Teacher("t2", "T-200", null, "أ. خالد الحربي", "5678"),
    )
    private val students = mapOf("s-101" to "ليلى أحمد", "s-102" to "عمر سالم", "s-103" to "نور حسن")
    private val sessions = mutableMapOf<String, Teacher>()
    private val classes = mutableListOf<JSONObject>()
    private val assignments = mutableListOf<JSONObject>()

    @Synchronized
    fun reset() {
        sessions.clear()
        classes.clear()
        classes += lesson("c1", "رياضيات الصف السادس", "group", "t1", listOf("s-101", "s-102", "s-103"), "2026-12-20T09:00:00Z", 20)
        classes += lesson("c2", "مراجعة خاصة في الكسور", "private", "t1", listOf("s-102"), null, 1)
        classes += lesson("c3", "علوم الصف السادس", "group", "t2", listOf("s-101", "s-103"), "2026-12-21T10:30:00Z", 20)
        assignments.clear()
        assignments += JSONObject().put("id", "a1").put("classId", "c1").put("title", "جمع الكسور")
            .put("instructions", "ما ناتج 1/4 + 1/4؟").put("answerType", "multiple_choice")
            .put("options", JSONArray().put(option("o1", "1/2")).put(option("o2", "2/8")).put(option("o3", "1/8")))
            .put("correctOptionId", "o1")
            .put("submissions", JSONArray()
                .put(JSONObject().put("student", "s-101").put("selectedOptionId", "o1").put("submittedAt", "2026-12-14T08:15:00Z"))
                .put(JSONObject().put("student", "s-102").put("selectedOptionId", "o2").put("submittedAt", "2026-12-14T09:40:00Z")))
        assignments += JSONObject().put("id", "a2").put("classId", "c1").put("title", "دورة الماء").put("instructions", "اشرح دورة الماء.")
            .put("answerType", "text").put("options", JSONArray()).put("submissions", JSONArray()
                .put(JSONObject().put("student", "s-103").put("textAnswer", "يتبخر الماء ثم يتكاثف ويهطل مطرًا.").put("submittedAt", "2026-12-15T07:05:00Z")))
    }

    /** A live-room token as the LiveKit stand-in reads it: JWT-shaped, its payload naming identity, name and room. */
    fun roomToken(identity: String, name: String, room: String): String {
        val payload = JSONObject().put("sub", identity).put("name", name).put("video", JSONObject().put("room", room).put("roomJoin", true))
        val encoder = Base64.getUrlEncoder().withoutPadding()
        return listOf("""{"alg":"none"}""", payload.toString()).joinToString(".") { encoder.encodeToString(it.toByteArray()) } + "."
    }

    @Synchronized
    fun handle(method: String, path: String, token: String?, body: JSONObject): Pair<Int, JSONObject> {
        if (method == "POST" && path == "/teacher/login") {
            val teacher = teachers.firstOrNull { it.username == body.optString("identifier") && it.pin == body.optString("pin") }
                ?: return error(401, "الرقم التعريفي أو رمز الدخول غير صحيح")
            val session = UUID.randomUUID().toString()
            sessions[session] = teacher
            return 200 to JSONObject().put("token", session).put("user", user(teacher))
        }
        val me = sessions[token] ?: return error(401, "انتهت الجلسة، سجّل الدخول مجددًا")
        val parts = path.trim('/').split('/')
        return when {
            method == "GET" && path == "/me" -> 200 to JSONObject().put("user", user(me))
            method == "GET" && path == "/classes" -> 200 to JSONObject().put("classes", JSONArray(classes.map { view(it, me) }))
            method == "GET" && path == "/teacher/assignments" ->
                200 to JSONObject().put("assignments", JSONArray(assignments.filter { mine(it.getString("classId"), me) != null }.map(::view)))
            method == "POST" && path == "/teacher/assignments" -> create(body, me)
            method == "POST" && parts.size == 3 && parts[0] == "classes" -> {
                val item = classes.firstOrNull { it.getString("id") == parts[1] } ?: return error(404, "الحصة غير موجودة")
                if (item.getString("teacher") != me.id) return error(403, "هذه الحصة ليست من حصصك")
                when (parts[2]) {
                    "start" -> 200 to JSONObject().put("class", view(item.put("live", true), me))
                    "end" -> 200 to JSONObject().put("class", view(item.put("live", false), me))
                    "join" -> if (!item.getBoolean("live")) error(409, "ابدأ الحصة قبل الدخول إليها") else 200 to JSONObject()
                        .put("livekitUrl", LIVEKIT_URL).put("token", roomToken(me.username.lowercase(), me.name, item.getString("id")))
                        .put("myRole", "teacher").put("class", view(item, me))
                    else -> error(404, "غير موجود")
                }
            }
            else -> error(404, "غير موجود")
        }
    }

    private fun create(body: JSONObject, me: Teacher): Pair<Int, JSONObject> {
        val item = mine(body.optString("classId"), me) ?: return error(403, "اختر حصة من حصصك")
        val title = body.optString("title").trim()
        if (title.isEmpty()) return error(422, "عنوان الواجب مطلوب")
        val answerType = body.optString("answerType")
        val assignment = JSONObject().put("id", "a" + (assignments.size + 1)).put("classId", item.getString("id")).put("title", title)
            .put("instructions", body.optString("instructions")).put("answerType", answerType).put("options", JSONArray()).put("submissions", JSONArray())
        if (answerType == "multiple_choice") {
            val texts = body.optJSONArray("options") ?: JSONArray()
            val correct = body.optInt("correctOptionIndex", -1)
            if (texts.length() < 2 || (0 until texts.length()).any { texts.optString(it).isBlank() }) return error(422, "أدخل خيارين على الأقل")
            if (correct !in 0 until texts.length()) return error(422, "حدد الإجابة الصحيحة")
            for (index in 0 until texts.length()) assignment.getJSONArray("options").put(option("o${index + 1}", texts.getString(index)))
            assignment.put("correctOptionId", "o${correct + 1}")
        } else if (answerType != "text") {
            return error(422, "نوع الإجابة غير معروف")
        }
        assignments += assignment
        return 200 to JSONObject().put("assignment", view(assignment))
    }

    private fun mine(classId: String, me: Teacher) = classes.firstOrNull { it.getString("id") == classId && it.getString("teacher") == me.id }

    private fun view(item: JSONObject, me: Teacher) = JSONObject(item.toString())
        .put("myRole", if (item.getString("teacher") == me.id) "teacher" else "observer")
        .put("canJoin", item.getBoolean("live") && item.getString("teacher") == me.id)

    /** Counts and each answer's text and correctness come from the class and the options. */
    private fun view(assignment: JSONObject): JSONObject {
        val item = classes.first { it.getString("id") == assignment.getString("classId") }
        val options = assignment.getJSONArray("options")
        val submissions = assignment.getJSONArray("submissions")
        val answers = JSONArray()
        for (index in 0 until submissions.length()) {
            val submission = JSONObject(submissions.getJSONObject(index).toString())
            submission.put("studentName", students[submission.getString("student")])
            submission.optString("selectedOptionId").takeIf { it.isNotEmpty() }?.let { chosen ->
                val text = (0 until options.length()).map(options::getJSONObject).firstOrNull { it.getString("id") == chosen }?.getString("text")
                submission.put("selectedOptionText", text).put("isCorrect", chosen == assignment.optString("correctOptionId"))
            }
            answers.put(submission)
        }
        return JSONObject(assignment.toString()).put("classTitle", item.getString("title")).put("submissions", answers)
            .put("recipientCount", item.getJSONArray("students").length()).put("submittedCount", submissions.length())
    }

    private fun lesson(id: String, title: String, kind: String, teacher: String, ids: List<String>, scheduledAt: String?, capacity: Int) =
        JSONObject().put("id", id).put("title", title).put("kind", kind).put("teacher", teacher).put("students", JSONArray(ids))
            .put("studentNames", JSONArray(ids.map(students::getValue))).put("live", false)
            .put("scheduledAt", scheduledAt ?: JSONObject.NULL).put("capacity", capacity)

    private fun option(id: String, text: String) = JSONObject().put("id", id).put("text", text)

    private fun user(teacher: Teacher) = JSONObject().put("id", teacher.id).put("memberId", teacher.memberId ?: JSONObject.NULL)
        .put("username", teacher.username).put("name", teacher.name).put("role", "teacher")

    private fun error(status: Int, message: String) = status to JSONObject().put("message", message)
}
