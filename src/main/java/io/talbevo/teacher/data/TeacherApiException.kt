/*
 * Exception pairing a numeric status code with its message and cause.
 */
package io.talbevo.teacher.data

class TeacherApiException(
    val statusCode: Int,
    override val message: String,
    cause: Throwable? = null
) : Exception(message, cause)
