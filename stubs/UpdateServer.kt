// Stand-in of the update server: https://updates.example serves the manifest of the release file that it holds, computed
// from that file (size, sha256) and its clock; https://releases.example serves the file. Reached through StubServer.
package io.talbevo.teacher.stubs

import java.security.MessageDigest
import java.time.Instant
import org.json.JSONObject

object UpdateServer {
    /** What is offered: tests change these. */
    var versionCode = 9
    var version = "1.0.8"
    var file = ByteArray(0)
    var mandatory = false
    var publishedAt: Instant = Instant.now()
    /** False answers the manifest with 503, as when the server cannot be reached. */
    var online = true

    private const val PATH = "/downloads/teacher/android/"
    val fileName get() = "masar-teacher-$version.apk"

    fun reset() {
        versionCode = 9
        version = "1.0.8"
        file = "placeholder release $version of the teacher's app\n".repeat(200).toByteArray()
        mandatory = false
        publishedAt = Instant.now()
        online = true
    }

    fun manifest(): JSONObject = JSONObject()
        .put("platform", "android")
        .put("version", version)
        .put("versionCode", versionCode)
        .put("downloadUrl", "https://releases.example$PATH$fileName")
        .put("sha256", MessageDigest.getInstance("SHA-256").digest(file).joinToString("") { "%02x".format(it) })
        .put("size", file.size)
        .put("publishedAt", publishedAt.toString())
        .put("gracePeriodHours", 72)
        .put("mandatory", mandatory)
        .put("serverTime", Instant.now().toString())
        .put("notes", "إصلاحات وتحسينات في الحصص المباشرة.")

    fun handle(host: String, path: String): Triple<Int, ByteArray, String> = when {
        host == "updates.example" && path == "${PATH}latest.json" -> Triple(if (online) 200 else 503, manifest().toString().toByteArray(), "application/json")
        host == "releases.example" && path == PATH + fileName -> Triple(200, file, "application/vnd.android.package-archive")
        else -> Triple(404, ByteArray(0), "text/plain")
    }
}
