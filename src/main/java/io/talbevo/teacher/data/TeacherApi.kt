/*
 * Wraps the teacher-side HTTP endpoints. Each public suspend method builds a path and an optional
 * JSON body, sends it through the private call helper, and maps the returned JSON object into a
 * teacher model with fromJson or the string accessors. The call helper runs the blocking OkHttp
 * request on the IO dispatcher and attaches a bearer token when one is given. It turns non-2xx
 * responses and transport IOExceptions into TeacherApiException. Every method except login takes a
 * token; login sends none.
 */
package io.talbevo.teacher.data

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

class TeacherApi(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build(),
) {
    /**
     * Trailing slashes are stripped because every path passed to call starts with '/', so
     * concatenation yields a single separator.
     */
    private val base = "https://api.schoolapp.example".trimEnd('/')
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    suspend fun login(identifier: String, pin: String): TeacherLogin {
        // The identifier is trimmed and uppercased before sending, so ' ab12 ' goes out as 'AB12';
        // the pin is sent unchanged.
        val json = JSONObject().put("identifier", identifier.trim().uppercase()).put("pin", pin)
        val result = call("POST", "/teacher/login", json)
        return TeacherLogin(result.string("token"), TeacherUser.fromJson(result.getJSONObject("user")))
    }

    suspend fun profile(token: String): TeacherUser {
        val result = call("GET", "/me", token = token)
        return TeacherUser.fromJson(result.getJSONObject("user"))
    }

    /**
     * Only classes whose myRole equals exactly teacher are kept; any other role is dropped on the
     * client.
     */
    suspend fun classes(token: String): List<TeacherClass> =
        call("GET", "/classes", token = token)
            .objectList("classes", TeacherClass::fromJson)
            .filter { it.myRole == "teacher" }

    suspend fun assignments(token: String): List<TeacherAssignment> =
        call("GET", "/teacher/assignments", token = token)
            .objectList("assignments", TeacherAssignment::fromJson)

    suspend fun start(item: TeacherClass, token: String): TeacherClass {
        val result = call("POST", "/classes/${item.id}/start", JSONObject(), token)
        return TeacherClass.fromJson(result.getJSONObject("class"))
    }

    suspend fun end(item: TeacherClass, token: String): TeacherClass {
        val result = call("POST", "/classes/${item.id}/end", JSONObject(), token)
        return TeacherClass.fromJson(result.getJSONObject("class"))
    }

    suspend fun join(item: TeacherClass, token: String): TeacherJoin {
        val result = call("POST", "/classes/${item.id}/join", JSONObject(), token)
        return TeacherJoin(
            livekitUrl = result.string("livekitUrl"),
            token = result.string("token"),
            myRole = result.string("myRole"),
            roomClass = TeacherClass.fromJson(result.getJSONObject("class")),
        )
    }

    suspend fun createAssignment(
        classId: String,
        title: String,
        instructions: String,
        answerType: String,
        options: List<String>,
        correctOptionIndex: Int?,
        token: String,
    ): TeacherAssignment {
        val body = JSONObject()
            .put("classId", classId)
            .put("title", title)
            .put("instructions", instructions)
            .put("answerType", answerType)
        // Options and the answer index are sent only for multiple_choice; a null index is sent as
        // -1, and other answer types omit both fields.
        if (answerType == "multiple_choice") {
            body.put("options", JSONArray(options))
            body.put("correctOptionIndex", correctOptionIndex ?: -1)
        }
        val result = call("POST", "/teacher/assignments", body, token)
        return TeacherAssignment.fromJson(result.getJSONObject("assignment"))
    }

    private suspend fun call(
        method: String,
        path: String,
        body: JSONObject? = null,
        token: String? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        // GET requests carry no body; every other method sends JSON, an empty object when body is
        // null. A blank or null token adds no Authorization header.
        val request = Request.Builder()
            .url(base + path)
            .header("Accept", "application/json")
            .header("Accept-Language", "ar-KW,ar;q=0.9")
            .apply { token?.takeIf { it.isNotBlank() }?.let { header("Authorization", "Bearer $it") } }
            .method(
                method,
                if (method == "GET") null else (body ?: JSONObject()).toString().toRequestBody(jsonMedia),
            )
            .build()
        try {
            client.newCall(request).execute().use { res ->
                val text = res.body?.string().orEmpty()
                // An empty or non-JSON body becomes an empty object, so the status check below
                // still runs instead of failing on a parse error.
                val json = runCatching { JSONObject(text.ifBlank { "{}" }) }.getOrDefault(JSONObject())
                if (!res.isSuccessful) {
                    val fallback = if (res.code == 401) {
                        "انتهت الجلسة أو بيانات الدخول غير صحيحة"
                    } else {
                        "تعذر تنفيذ الطلب"
                    }
                    // The message comes from the body's message field, else its error field, else
                    // a fallback that differs for 401 and for other codes.
                    throw TeacherApiException(
                        res.code,
                        json.optString("message").ifBlank { json.optString("error").ifBlank { fallback } },
                    )
                }
                json
            }
        } catch (error: TeacherApiException) {
            // Server errors pass through unchanged; only transport failures are wrapped below.
            throw error
        } catch (error: IOException) {
            // Network failures are reported with code 0, which no HTTP status uses, and keep the
            // original IOException as the cause.
            throw TeacherApiException(
                0,
                "تعذر الاتصال بالخادم. تحقق من الإنترنت وحاول مجددًا.",
                error,
            )
        }
    }
}
