/*
 * Builds the app's Material 3 theme from PulsePalette. colors() maps a palette onto a ColorScheme,
 * and the light and dark schemes then pin the surface-container roles to the palette's panel,
 * background and surface colors. MessengerTheme picks one scheme from ThemeMode and wraps content
 * with it and the shared typography. Both schemes and the typography are built once, at file load,
 * and are reused on every recomposition.
 */
package com.belmeza.messenger.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

/**
 * A transparent surfaceTint keeps elevated Material surfaces from taking a tint, and the
 * containers alternate between the surface and panel colors so every container level stays inside
 * the palette.
 */
private val LightColors = colors(PulsePalette.light, false).copy(
    surfaceTint = Color.Transparent,
    surfaceBright = Color(PulsePalette.light.panel),
    surfaceContainer = Color(PulsePalette.light.background),
    surfaceDim = Color(PulsePalette.light.panel),
    surfaceContainerLowest = Color(PulsePalette.light.surface),
    surfaceContainerLow = Color(PulsePalette.light.surface),
    surfaceContainerHigh = Color(PulsePalette.light.panel),
    surfaceContainerHighest = Color(PulsePalette.light.panel),
)

/**
 * Mirrors LightColors using the dark palette, so both modes map the container roles the same way.
 */
private val DarkColors = colors(PulsePalette.dark, true).copy(
    surfaceTint = Color.Transparent,
    surfaceBright = Color(PulsePalette.dark.panel),
    surfaceContainer = Color(PulsePalette.dark.background),
    surfaceDim = Color(PulsePalette.dark.panel),
    surfaceContainerLowest = Color(PulsePalette.dark.surface),
    surfaceContainerLow = Color(PulsePalette.dark.surface),
    surfaceContainerHigh = Color(PulsePalette.dark.panel),
    surfaceContainerHighest = Color(PulsePalette.dark.panel),
)

/**
 * Only the three body styles are overridden and all other text styles keep the Material defaults;
 * bodyLarge and bodyMedium share the PulseMetrics body size and line height.
 */
private val PulseTypography = Typography(
    bodyLarge = TextStyle(fontSize = PulseMetrics.BODY_SP.sp, lineHeight = PulseMetrics.BODY_LINE_HEIGHT_SP.sp),
    bodyMedium = TextStyle(fontSize = PulseMetrics.BODY_SP.sp, lineHeight = PulseMetrics.BODY_LINE_HEIGHT_SP.sp),
    bodySmall = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
)

/**
 * Starts from Material's default light or dark scheme, so roles not listed here keep their
 * defaults. Primary and secondary use one fixed accent in both modes, the palette's warning colors
 * fill the tertiary roles, and everything else comes from the palette.
 */
private fun colors(palette: PulsePalette, dark: Boolean): ColorScheme = (if (dark) darkColorScheme() else lightColorScheme()).copy(
    primary = Color(0xFF3390EC), onPrimary = Color.White, primaryContainer = Color(palette.accentSoft), onPrimaryContainer = Color(0xFF3390EC),
    secondary = Color(0xFF3390EC), onSecondary = Color.White, secondaryContainer = Color(palette.accentSoft), onSecondaryContainer = Color(palette.text),
    tertiary = Color(palette.warning), onTertiary = Color(palette.onWarning), tertiaryContainer = Color(palette.warningContainer), onTertiaryContainer = Color(palette.onWarningContainer),
    background = Color(palette.background), onBackground = Color(palette.text), surface = Color(palette.panel), onSurface = Color(palette.text),
    surfaceVariant = Color(palette.surface), onSurfaceVariant = Color(palette.muted),
    error = Color(palette.danger), onError = Color(palette.onDanger), errorContainer = Color(palette.dangerContainer), onErrorContainer = Color(palette.onDangerContainer),
    outline = Color(palette.muted), outlineVariant = Color(palette.border),
)

@Composable
fun MessengerTheme(mode: ThemeMode = ThemeMode.SYSTEM, content: @Composable () -> Unit) {
    // SYSTEM reads the device dark setting during composition, while LIGHT and DARK ignore it.
    val dark = when (mode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    MaterialTheme(
        colorScheme = if (dark) DarkColors else LightColors,
        typography = PulseTypography,
        content = content,
    )
}
