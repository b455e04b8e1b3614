/*
 * Holds an Android update manifest and turns it into a JSON object. toJson writes each property
 * under a key of the same name and adds a fixed platform field.
 */
package io.talbevo.teacher.update

import org.json.JSONObject

data class TeacherUpdateManifest(
    val version: String,
    val versionCode: Int,
    val downloadUrl: String,
    val sha256: String,
    val size: Long,
    val notes: String,
    val publishedAt: String,
    val gracePeriodHours: Int,
    val forceAfter: String,
    val forceUpdate: Boolean,
    val mandatory: Boolean,
    val serverTime: String?,
) {
    /**
     * A null serverTime becomes JSONObject.NULL, so the key stays present with a JSON null instead
     * of being dropped as org.json put does for a plain null.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("platform", "android")
            .put("version", version)
            .put("versionCode", versionCode)
            .put("downloadUrl", downloadUrl)
            .put("sha256", sha256)
            .put("size", size)
            .put("notes", notes)
            .put("publishedAt", publishedAt)
            .put("gracePeriodHours", gracePeriodHours)
            .put("forceAfter", forceAfter)
            .put("forceUpdate", forceUpdate)
            .put("mandatory", mandatory)
            .put("serverTime", serverTime ?: JSONObject.NULL)
}
