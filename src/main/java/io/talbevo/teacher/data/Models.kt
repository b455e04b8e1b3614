/*
 * Extension helpers for reading org.json objects with defaults, so the model fromJson factories
 * can parse absent or null keys without throwing. putNullable writes a Kotlin null back as
 * JSONObject.NULL.
 */
package io.talbevo.teacher.data

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.string(key: String): String = optString(key, "")

/**
 * Missing keys, JSON null and blank strings all become null rather than an empty string.
 */
fun JSONObject.nullableString(key: String): String? =
    if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotBlank() } else null

fun JSONObject.nullableInt(key: String): Int? =
    if (has(key) && !isNull(key)) optInt(key) else null

fun JSONObject.nullableBoolean(key: String): Boolean? =
    if (has(key) && !isNull(key)) optBoolean(key) else null

fun JSONObject.stringList(key: String): List<String> =
    optJSONArray(key)?.mapValues { it.toString() }.orEmpty()

fun <T> JSONObject.objectList(key: String, mapper: (JSONObject) -> T): List<T> =
    optJSONArray(key)?.mapValues { mapper(it as JSONObject) }.orEmpty()

fun JSONObject.putNullable(key: String, value: Any?): JSONObject {
    return put(key, value ?: JSONObject.NULL)
}

/**
 * Builds the list eagerly in index order, so an empty array gives an empty list.
 */
fun <T> JSONArray.mapValues(transform: (Any) -> T): List<T> {
    return List(length()) { index -> transform(get(index)) }
}
