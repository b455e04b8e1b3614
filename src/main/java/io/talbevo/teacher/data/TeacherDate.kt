/*
 * Turns an ISO-8601 timestamp string into a localized medium-date, short-time label, or returns
 * the fallback for blank or unparseable input.
 */
package io.talbevo.teacher.data

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

object TeacherDate {
    /**
     * The nu=latn keyword makes this Arabic locale print Latin digits.
     */
    private val locale = Locale.Builder()
        .setLanguage("ar")
        .setRegion("KW")
        .setUnicodeLocaleKeyword("nu", "latn")
        .build()

    private val formatter: DateTimeFormatter =
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .withLocale(locale)

    fun display(value: String?, fallback: String): String {
        if (value.isNullOrBlank()) return fallback

        // OffsetDateTime.parse is tried only after Instant.parse fails; if both fail, the fallback
        // is returned.
        val instant = runCatching { Instant.parse(value) }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(value).toInstant() }.getOrNull()
            ?: return fallback

        // Formatted in the device's default time zone.
        return formatter.format(instant.atZone(ZoneId.systemDefault()))
    }
}
