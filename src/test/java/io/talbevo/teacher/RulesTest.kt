/*
 * Checks the app's rules on the plain JVM, without any screen. The rules covered are TeacherApi
 * error messages, blank and null handling in the JSON models, class and assignment labels, and
 * ClassroomFloor packets, state and roster order. It also checks update-manifest parsing, deadline
 * evaluation and release URL checks. apiError fakes HTTP answers with an OkHttp interceptor.
 * manifest() parses a valid release after an optional edit.
 */
package io.talbevo.teacher

import io.talbevo.teacher.data.TeacherApi
import io.talbevo.teacher.data.TeacherApiException
import io.talbevo.teacher.data.TeacherAssignment
import io.talbevo.teacher.data.TeacherClass
import io.talbevo.teacher.data.TeacherDate
import io.talbevo.teacher.data.TeacherUser
import io.talbevo.teacher.data.nullableInt
import io.talbevo.teacher.data.nullableString
import io.talbevo.teacher.live.ClassroomFloor
import io.talbevo.teacher.live.ClassroomFloorPacket
import io.talbevo.teacher.live.ClassroomFloorState
import io.talbevo.teacher.live.ClassroomRosterEntry
import io.talbevo.teacher.update.TeacherUpdateManifestParser
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that the jobs rest on, on plain JVM. */
class RulesTest {
    /**
     * The interceptor answers without any network, using the given status and body. A null body
     * throws IOException, which stands for being offline.
     */
    private fun apiError(status: Int, body: String?): TeacherApiException {
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            if (body == null) throw IOException("offline")
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(status).message("").body(body.toResponseBody()).build()
        }.build()
        // profile("token") is simply a call that must fail. If it returned normally, casting the
        // null exception would itself fail the test.
        return runCatching { runBlocking { TeacherApi(client).profile("token") } }.exceptionOrNull() as TeacherApiException
    }

    @Test
    fun apiErrorsPreferTheMessageThenTheErrorThenAFallbackByStatus() {
        // A JSON "message" wins over "error", and "error" is used next. An empty or non-JSON body
        // falls back to a text chosen by status: 401 gives the session or credentials text, and
        // 502 gives the generic one.
        assertEquals("m", apiError(422, """{"message":"m","error":"e"}""").message)
        assertEquals("e", apiError(500, """{"error":"e"}""").message)
        assertEquals("انتهت الجلسة أو بيانات الدخول غير صحيحة", apiError(401, "").message)
        assertEquals("تعذر تنفيذ الطلب", apiError(502, "<html>").message)
        // An IOException is reported with status 0 and the connection message.
        val offline = apiError(0, null)
        assertEquals(0, offline.statusCode)
        assertEquals("تعذر الاتصال بالخادم. تحقق من الإنترنت وحاول مجددًا.", offline.message)
    }

    @Test
    fun modelsReadMissingNullAndBlankValues() {
        // nullableString returns null for a blank string and for JSON null. nullableInt returns
        // null for a missing key but 0 for the non-numeric "x".
        val json = JSONObject("""{"blank":" ","nothing":null,"word":"x"}""")
        assertNull(json.nullableString("blank"))
        assertNull(json.nullableString("nothing"))
        assertNull(json.nullableInt("missing"))
        assertEquals(0, json.nullableInt("word"))
        val user = TeacherUser.fromJson(JSONObject("""{"id":"t","memberId":"","username":"T-1","name":"n","role":"teacher"}"""))
        // With a blank memberId, publicId falls back to the username. The toJson/fromJson round
        // trip must give an equal user.
        assertEquals("T-1", user.publicId)
        assertEquals(user, TeacherUser.fromJson(user.toJson()))
        // This mixed-case answerType gets the written-answer label. A blank correctOptionId reads
        // as null, and no students or submissions gives "0 من 0".
        val assignment = TeacherAssignment.fromJson(JSONObject("""{"answerType":"Multiple_Choice","correctOptionId":""}"""))
        assertEquals("إجابة كتابية", assignment.typeLabel)
        assertNull(assignment.correctOptionId)
        assertEquals("0 من 0 سلّموا", assignment.progressLabel)
    }

    @Test
    fun classLabelsFollowTheKindTheStudentsAndTheSchedule() {
        fun lesson(json: String) = TeacherClass.fromJson(JSONObject(json))
        // The unknown kind "lecture" is labelled as a private lesson. The unparsable scheduledAt
        // gets the supervisor-set label, and no students gets the none-yet label.
        val empty = lesson("""{"kind":"lecture","scheduledAt":"soon"}""")
        assertEquals("حصة خاصة", empty.kindLabel)
        assertEquals("لا يوجد طلاب بعد", empty.studentCountLabel)
        assertEquals("موعد يحدده المشرف", empty.scheduleLabel)
        // An empty name list falls back to the student ids, so the roster shows "s1".
        val one = lesson("""{"kind":"group","students":["s1"],"studentNames":[]}""")
        assertEquals("مجموعة دراسية", one.kindLabel)
        assertEquals("طالب واحد", one.studentCountLabel)
        assertEquals(listOf("s1"), one.rosterNames)
        // The count comes from "students", not from "studentNames": 2 ids with 1 name give "2
        // طلاب".
        assertEquals("2 طلاب", lesson("""{"students":["a","b"],"studentNames":["A"]}""").studentCountLabel)
        // The same instant written with a +03:00 offset or with Z displays the same. The fallback
        // is used only for null.
        assertEquals(TeacherDate.display("2026-01-02T03:04:00Z", ""), TeacherDate.display("2026-01-02T06:04:00+03:00", "-"))
        assertEquals("-", TeacherDate.display(null, "-"))
    }

    @Test
    fun floorPacketsDecodeApplyAndSort() {
        // decode returns null for malformed JSON, an unknown type and a blank identity. The
        // identity is trimmed and lower-cased, and "YES" counts as raised.
        assertNull(ClassroomFloor.decode("{".toByteArray()))
        assertNull(ClassroomFloor.decode("""{"type":"wave","identity":"a"}""".toByteArray()))
        assertNull(ClassroomFloor.decode("""{"type":"hand","identity":"  "}""".toByteArray()))
        assertEquals(ClassroomFloorPacket("hand", "ali", raised = true, at = 7), ClassroomFloor.decode("""{"type":"hand","identity":" Ali ","raised":"YES","at":7}""".toByteArray()))
        val raised = ClassroomFloor.applying(ClassroomFloorPacket("hand", "a", raised = true))
        // Raising a hand with no earlier state stamps a positive handRaisedAt.
        assertTrue(raised.handRaised && raised.handRaisedAt > 0)
        // An allowed "speak" clears the raised hand and sets canSpeak. A "speak" without allowed
        // leaves the state unchanged, and a "hand" without raised resets it to the default.
        assertEquals(ClassroomFloorState(canSpeak = true), ClassroomFloor.applying(ClassroomFloorPacket("speak", "a", allowed = true), raised))
        assertEquals(raised, ClassroomFloor.applying(ClassroomFloorPacket("speak", "a"), raised))
        assertEquals(ClassroomFloorState(), ClassroomFloor.applying(ClassroomFloorPacket("hand", "a"), raised))
        // stateFrom reads participant attributes, and "no" reads as false. The map with only an
        // unparsable time gives the default state.
        assertEquals(ClassroomFloorState(true, 9, false), ClassroomFloor.stateFrom(mapOf(ClassroomFloor.HAND_RAISED_KEY to "true", ClassroomFloor.HAND_RAISED_AT_KEY to "9", ClassroomFloor.CAN_SPEAK_KEY to "no")))
        assertEquals(ClassroomFloorState(), ClassroomFloor.stateFrom(mapOf(ClassroomFloor.HAND_RAISED_AT_KEY to "x")))
        val entries = listOf(
            ClassroomRosterEntry("a", "a", 0),
            ClassroomRosterEntry("b", "b", 1, canSpeak = true),
            ClassroomRosterEntry("c", "c", 2, handRaised = true, handRaisedAt = 5),
            ClassroomRosterEntry("d", "d", 3, handRaised = true, handRaisedAt = 9),
            ClassroomRosterEntry("e", "e", 4, handRaised = true, handRaisedAt = 5),
            ClassroomRosterEntry("f", "f", 5),
        )
        // Raised hands come first, latest handRaisedAt first, with ties kept in index order (c
        // before e at 5). Those allowed to speak come next, then the rest by index, giving d, c,
        // e, b, a, f.
        assertEquals("dcebaf", ClassroomFloor.sort(entries).joinToString("") { it.username })
    }

    /**
     * A release that passes every check. The sha256 is upper case, and there is no forceAfter,
     * gracePeriodHours or serverTime.
     */
    private val release = """{"platform":"android","version":"1.0.8","versionCode":9,
        "downloadUrl":"https://releases.example/downloads/teacher/android/app-1.0.8.apk","sha256":"${"AB".repeat(32)}",
        "size":10,"publishedAt":"2026-12-01T00:00:00Z"}"""

    private fun manifest(change: JSONObject.() -> Unit = {}) = TeacherUpdateManifestParser.parse(JSONObject(release).apply(change))

    @Test
    fun manifestChecksRejectEachBadField() {
        // Parsing lowercases the checksum. With no forceAfter given, it is derived as three days
        // (72 hours) after publishedAt.
        assertEquals("ab".repeat(32), manifest().sha256)
        assertEquals("2026-12-04T00:00:00Z", manifest().forceAfter)
        // Each edit breaks one field of the valid release, and the error message names that field.
        // A plain-http URL, a two-part version, versionCode 0 and a 721-hour grace period are all
        // refused.
        listOf<Pair<String, JSONObject.() -> Unit>>(
            "invalid_update_platform" to { put("platform", "ios") },
            "invalid_update_version" to { put("version", "1.0") },
            "invalid_update_version_code" to { put("versionCode", 0) },
            "invalid_update_url" to { put("downloadUrl", "http://releases.example/downloads/teacher/android/a.apk") },
            "invalid_update_checksum" to { put("sha256", "abc") },
            "invalid_update_size" to { remove("size") },
            "invalid_update_grace_period" to { put("gracePeriodHours", 721) },
            "invalid_update_published_at" to { put("publishedAt", "yesterday") },
            "invalid_update_force_after" to { put("forceAfter", "later") },
            "invalid_update_server_time" to { put("serverTime", "now") },
        ).forEach { (expected, change) ->
            assertEquals(expected, runCatching { manifest(change) }.exceptionOrNull()?.message)
        }
    }

    @Test
    fun evaluateTakesTheLaterClockAndTheFlags() {
        val published = Instant.parse("2026-12-01T00:00:00Z").toEpochMilli()
        val hour = 3_600_000L
        // With the 72-hour window, one hour after publishing leaves 71 hours and the update is not
        // yet mandatory. At 72 hours it becomes mandatory.
        assertEquals(71 * hour, TeacherUpdateManifestParser.evaluate(manifest(), published + hour).remainingMs)
        assertFalse(TeacherUpdateManifestParser.evaluate(manifest(), published + hour).mandatory)
        assertTrue(TeacherUpdateManifestParser.evaluate(manifest(), published + 72 * hour).mandatory)
        // A serverTime past the deadline makes the update mandatory even though the device clock
        // is at the publish time, because the later clock is used. remainingMs stops at 0 instead
        // of going negative.
        val ahead = manifest { put("serverTime", "2026-12-05T00:00:00Z") }
        assertTrue(TeacherUpdateManifestParser.evaluate(ahead, published).mandatory)
        assertEquals(0, TeacherUpdateManifestParser.evaluate(ahead, published).remainingMs)
        // An explicit "mandatory" or "forceUpdate" flag carries through regardless of the clocks.
        assertTrue(TeacherUpdateManifestParser.evaluate(manifest { put("mandatory", true) }, published).mandatory)
        assertTrue(TeacherUpdateManifestParser.evaluate(manifest { put("forceUpdate", true) }, published).forceUpdate)
        // An explicit forceAfter replaces the derived deadline, so 100 hours after publishing the
        // update is still optional.
        assertFalse(TeacherUpdateManifestParser.evaluate(manifest { put("forceAfter", "2027-01-01T00:00:00Z") }, published + 100 * hour).mandatory)
    }

    @Test
    fun onlyReleaseHostApksAreTrustedAndNamed() {
        val base = "https://releases.example/downloads/teacher/android/"
        // The ".APK" extension matches in any case, and an explicit port 443 is accepted.
        assertTrue(TeacherUpdateManifestParser.isTrustedReleaseUrl(base + "a.APK"))
        assertTrue(TeacherUpdateManifestParser.isTrustedReleaseUrl("https://releases.example:443/downloads/teacher/android/a.apk"))
        // Refused: another port, user info in the URL, a host with an extra suffix, a non-apk
        // file, another path, and a string that doesn't parse as a URL.
        listOf("https://releases.example:8443/downloads/teacher/android/a.apk", "https://user@releases.example/downloads/teacher/android/a.apk",
            "https://releases.example.evil/downloads/teacher/android/a.apk", base + "a.zip", "https://releases.example/other/a.apk", "not a url ^")
            .forEach { assertFalse(it, TeacherUpdateManifestParser.isTrustedReleaseUrl(it)) }
        // The artifact name is the last path segment of downloadUrl.
        assertEquals("app-1.0.8.apk", TeacherUpdateManifestParser.artifactName(manifest()))
    }
}
