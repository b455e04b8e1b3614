/*
 * Holds update screen state: checking, manifest and policy, dismissal, download progress, install
 * permission need, and error text.
 */
package io.talbevo.teacher.update

data class TeacherUpdateUiState(
    val checking: Boolean = false,
    val manifest: TeacherUpdateManifest? = null,
    val policy: TeacherUpdatePolicy? = null,
    val dismissed: Boolean = false,
    val downloading: Boolean = false,
    val progress: Int? = null,
    val needsInstallPermission: Boolean = false,
    val errorMessage: String? = null
)
