/*
 * Constants for the teacher update check: the manifest URL, the default grace period in hours and
 * a byte limit of 300 MiB.
 */
@file:JvmName("TeacherUpdateManifestKt")

package io.talbevo.teacher.update

const val TEACHER_UPDATE_MANIFEST_URL =
    "https://app-host.example/downloads/teacher/android/latest.json"

const val TEACHER_UPDATE_DEFAULT_GRACE_HOURS = 72

const val TEACHER_UPDATE_MAX_BYTES = 300L * 1024L * 1024L
