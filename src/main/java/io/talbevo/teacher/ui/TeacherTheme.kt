/*
 * Defines brand colours and a four-weight font family, then wraps content in a Material 3 theme.
 * MASARTeacherTheme picks DarkColors or LightColors from the system dark-mode setting on each
 * composition. It copies the current typography and swaps in TeacherFont for eight text styles,
 * keeping their sizes and weights.
 */
package io.talbevo.teacher.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import io.talbevo.teacher.R

/**
 * Of this group only TeacherNavy and TeacherGold feed LightColors; the other four are not part of
 * either colour scheme.
 */
val TeacherNavy = Color(0xFF182E45)
val TeacherNavySoft = Color(0xFF25445E)
val TeacherGold = Color(0xFFBB9252)
val TeacherGoldSoft = Color(0xFFF2E8D5)
val TeacherGreen = Color(0xFF28A168)
val TeacherDanger = Color(0xFFCD3E45)

val TeacherBackground = Color(0xFFF7F5F0)
val TeacherRoom = Color(0xFF09111D)
val TeacherSurface = Color(0xFFFFFEFB)
val TeacherInk = Color(0xFF182939)
val TeacherMuted = Color(0xFF697078)

/**
 * Each Font ties one resource to one weight, so a style asking for Medium or Bold loads the
 * matching file.
 */
val TeacherFont = FontFamily(
    Font(R.font.ibm_plex_sans_arabic_regular, FontWeight.Normal),
    Font(R.font.ibm_plex_sans_arabic_medium, FontWeight.Medium),
    Font(R.font.ibm_plex_sans_arabic_semibold, FontWeight.SemiBold),
    Font(R.font.ibm_plex_sans_arabic_bold, FontWeight.Bold),
)

/**
 * Only six roles are set; every other role keeps the Material 3 light default.
 */
private val LightColors = lightColorScheme(
    primary = TeacherNavy,
    secondary = TeacherGold,
    background = TeacherBackground,
    onBackground = TeacherInk,
    surface = TeacherSurface,
    onSurface = TeacherInk,
)

/**
 * Uses its own literal values rather than the Teacher constants, and unset roles keep the Material
 * 3 dark defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFE4CCA5),
    secondary = Color(0xFFD7B884),
    background = Color(0xFF0A111B),
    onBackground = Color(0xFFF4F2EC),
    surface = Color(0xFF16202E),
    onSurface = Color(0xFFF4F2EC),
)

@Composable
fun MASARTeacherTheme(content: @Composable () -> Unit) {
    // MaterialTheme.typography here reads the enclosing theme, which is the Material default at
    // the root, so unlisted styles such as bodySmall keep the default font.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        typography = MaterialTheme.typography.copy(
            displayLarge = MaterialTheme.typography.displayLarge.copy(fontFamily = TeacherFont),
            headlineLarge = MaterialTheme.typography.headlineLarge.copy(fontFamily = TeacherFont),
            headlineMedium = MaterialTheme.typography.headlineMedium.copy(fontFamily = TeacherFont),
            titleLarge = MaterialTheme.typography.titleLarge.copy(fontFamily = TeacherFont),
            titleMedium = MaterialTheme.typography.titleMedium.copy(fontFamily = TeacherFont),
            bodyLarge = MaterialTheme.typography.bodyLarge.copy(fontFamily = TeacherFont),
            bodyMedium = MaterialTheme.typography.bodyMedium.copy(fontFamily = TeacherFont),
            labelLarge = MaterialTheme.typography.labelLarge.copy(fontFamily = TeacherFont),
        ),
        content = content,
    )
}
