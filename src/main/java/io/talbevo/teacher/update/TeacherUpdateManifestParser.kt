/*
 * Validates a JSON update manifest for the Android teacher app and turns it into a normalized
 * TeacherUpdateManifest. evaluate then turns that manifest into a TeacherUpdatePolicy saying
 * whether the update is mandatory and how many milliseconds remain before it is forced. evaluate
 * re-parses the ISO timestamp text that parse writes, so it expects a manifest built by parse.
 * artifactName takes the local file name from a download URL that parse has already restricted.
 * Every rejected field throws with a short code string as its message.
 */
package io.talbevo.teacher.update

import java.net.URI
import java.time.Instant
import java.util.Locale
import org.json.JSONObject

object TeacherUpdateManifestParser {
    private val versionPattern = Regex("""^\d+\.\d+\.\d+(?:-[0-9A-Za-z.-]+)?$""")
    private val checksumPattern = Regex("""^[a-f0-9]{64}$""")

    /**
     * Throws org.json's JSONException when raw is not a JSON object, before any field check runs.
     */
    fun parse(raw: String): TeacherUpdateManifest = parse(JSONObject(raw))

    fun parse(json: JSONObject): TeacherUpdateManifest {
        require(json.optString("platform") == "android") { "invalid_update_platform" }
        val version = json.optString("version").trim()
        val versionCode = json.optInt("versionCode", 0)
        val downloadUrl = json.optString("downloadUrl").trim()
        val sha256 = json.optString("sha256").trim().lowercase(Locale.ROOT)
        val size = json.optLong("size", 0L)
        // A missing publishedAt reads as an empty string and fails parsing. error() throws
        // IllegalStateException here, while the require checks throw IllegalArgumentException.
        val publishedAtMs = timestamp(json.optString("publishedAt")) ?: error("invalid_update_published_at")
        // An absent key defaults to 72 hours, but a present non-integer value becomes -1 and fails
        // the range check below.
        val gracePeriodHours = if (json.has("gracePeriodHours")) json.optInt("gracePeriodHours", -1) else 72
        require(versionPattern.matches(version)) { "invalid_update_version" }
        require(versionCode > 0) { "invalid_update_version_code" }
        require(isTrustedReleaseUrl(downloadUrl)) { "invalid_update_url" }
        require(checksumPattern.matches(sha256)) { "invalid_update_checksum" }
        require(size in 1..TEACHER_UPDATE_MAX_BYTES) { "invalid_update_size" }
        require(gracePeriodHours in 0..720) { "invalid_update_grace_period" }
        val forceAfterMs = if (json.has("forceAfter")) {
            timestamp(json.optString("forceAfter")) ?: error("invalid_update_force_after")
        } else {
            // Example: with the default 72 hours, forceAfter falls 259,200,000 ms after
            // publishedAt.
            publishedAtMs + gracePeriodHours.toLong() * 60L * 60L * 1000L
        }
        // A null or blank serverTime counts as absent, while any other value must parse.
        val serverTime = if (json.has("serverTime") && !json.isNull("serverTime")) {
            json.optString("serverTime").trim().takeIf { it.isNotEmpty() }
        } else {
            null
        }
        serverTime?.let { requireNotNull(timestamp(it)) { "invalid_update_server_time" } }

        return TeacherUpdateManifest(
            version = version,
            versionCode = versionCode,
            downloadUrl = downloadUrl,
            sha256 = sha256,
            size = size,
            notes = json.optString("notes", "يتوفر إصدار أحدث من مسار للمعلم.").take(2_000),
            publishedAt = Instant.ofEpochMilli(publishedAtMs).toString(),
            gracePeriodHours = gracePeriodHours,
            forceAfter = Instant.ofEpochMilli(forceAfterMs).toString(),
            forceUpdate = json.optBoolean("forceUpdate", false),
            mandatory = json.optBoolean("mandatory", false),
            serverTime = serverTime?.let { Instant.ofEpochMilli(requireNotNull(timestamp(it))).toString() }
        )
    }

    fun evaluate(manifest: TeacherUpdateManifest, now: Long = System.currentTimeMillis()): TeacherUpdatePolicy {
        // The trusted clock is the later of the device clock and the manifest's server time,
        // so a device clock set back cannot extend the grace period.
        val trustedNow = maxOf(now, manifest.serverTime?.let(::timestamp) ?: now)
        val forceAfter = requireNotNull(timestamp(manifest.forceAfter))
        // Example: forceAfter 10,000 and trustedNow 12,000 give remainingMs 0 and a mandatory
        // policy.
        val remainingMs = (forceAfter - trustedNow).coerceAtLeast(0L)
        return TeacherUpdatePolicy(
            mandatory = manifest.forceUpdate || manifest.mandatory || trustedNow >= forceAfter,
            forceUpdate = manifest.forceUpdate,
            remainingMs = remainingMs,
            trustedNow = trustedNow
        )
    }

    /**
     * A URI syntax error or any other exception, such as a null path on an opaque URI, gives
     * false. Port -1 means no port was written.
     */
    fun isTrustedReleaseUrl(value: String): Boolean = runCatching {
        val url = URI(value)
        url.scheme == "https" &&
            url.host == "releases.example" &&
            url.userInfo == null &&
            (url.port == -1 || url.port == 443) &&
            url.path.startsWith("/downloads/teacher/android/") &&
            url.path.endsWith(".apk", ignoreCase = true)
    }.getOrDefault(false)

    fun artifactName(manifest: TeacherUpdateManifest): String {
        // URI.path is decoded, so escapes such as %20 become characters that the pattern then
        // rejects.
        val fileName = URI(manifest.downloadUrl).path.substringAfterLast('/')
        require(fileName.matches(Regex("""^[A-Za-z0-9._-]+\.apk$""", RegexOption.IGNORE_CASE))) {
            "invalid_update_artifact"
        }
        return fileName
    }

    /**
     * Returns null for anything Instant.parse cannot read, including an empty string.
     */
    private fun timestamp(value: String): Long? = runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
}
