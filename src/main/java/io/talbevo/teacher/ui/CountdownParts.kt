/*
 * Holds a duration split into day, hour, minute and second counts.
 */
package io.talbevo.teacher.ui

internal data class CountdownParts(
    val days: Long,
    val hours: Long,
    val minutes: Long,
    val seconds: Long,
)
