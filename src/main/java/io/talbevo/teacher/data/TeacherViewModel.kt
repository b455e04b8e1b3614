package io.talbevo.teacher.data

/**
 * API exception messages pass even when blank; others fall back to fixed text.
 */
private fun Throwable.userMessage(): String =
    (this as? TeacherApiException)?.message ?: message?.takeIf(String::isNotBlank) ?: "تعذر إكمال العملية"
