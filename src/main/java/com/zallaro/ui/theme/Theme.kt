/*
 * Defines the app's fixed light palette and wraps content in a Material 3 theme built from it. The
 * wrapper first replaces the local density with one whose font scale is at most 1, then applies
 * the color scheme, so everything inside sees both.
 */
package com.zallaro.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

val telegramBg = Color(0xFFF5F9FF)
val telegramSurface = Color(0xFFFFFFFF)
val telegramSurfaceRaised = Color(0xFFEFF7FF)
val telegramBorder = Color(0xFFD7E7F8)
val telegramPrimary = Color(0xFF1677FF)
val telegramBlue = Color(0xFF229ED9)
val telegramSky = Color(0xFF5AB2FF)
val telegramText = Color(0xFF070C34)
val telegramSubtext = Color(0xFF6D7898)
val telegramDanger = Color(0xFFFF4D5F)

/**
 * Only this light scheme exists; tertiary uses its own color rather than one of the named
 * constants.
 */
private val LightScheme: ColorScheme = lightColorScheme(
    primary = telegramPrimary,
    onPrimary = Color.White,
    secondary = telegramBlue,
    onSecondary = Color.White,
    tertiary = Color(0xFF9B72F2),
    onTertiary = Color.White,
    background = telegramBg,
    onBackground = telegramText,
    surface = telegramSurface,
    onSurface = telegramText,
    surfaceVariant = telegramSurfaceRaised,
    onSurfaceVariant = telegramSubtext,
    error = telegramDanger,
    onError = Color.White,
    outline = telegramBorder
)

@Composable
fun ZallaRoTheme(content: @Composable () -> Unit) {
    // Keeps the screen's pixel density; for example a font scale of 1.3 becomes 1.0, while 0.85
    // stays 0.85.
    val density = LocalDensity.current
    // Cap the system font scale at 1 so layouts keep their sizes
    CompositionLocalProvider(
        LocalDensity provides Density(
            density = density.density,
            fontScale = density.fontScale.coerceAtMost(1f)
        )
    ) {
        // Typography is read from the enclosing MaterialTheme, so it stays unchanged.
        MaterialTheme(
            colorScheme = LightScheme,
            typography = MaterialTheme.typography,
            content = content
        )
    }
}
