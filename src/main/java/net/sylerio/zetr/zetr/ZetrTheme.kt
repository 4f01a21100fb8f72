/*
 * Builds the app's Material 3 theme from two fixed color schemes, one dark and one light. The
 * composable wraps content in MaterialTheme with one of them and the default Typography.
 */
package net.sylerio.zetr.zetr

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only the listed roles are set here; every other role of the dark scheme keeps the default that
 * darkColorScheme gives it.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF8FB8FF),
    onPrimary = Color(0xFF0B2A5C),
    primaryContainer = Color(0xFF21406F),
    secondaryContainer = Color(0xFF2F4256),
    background = Color(0xFF10141B),
    surface = Color(0xFF171C24),
    onSurfaceVariant = Color(0xFFC2C7D2),
    outline = Color(0xFF8C919C),
    error = Color(0xFFFFB4AB),
)

/**
 * Sets the same roles as DarkColors with light values, so darkTheme changes just these colors and
 * leaves every other role to lightColorScheme's defaults.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF2F5EA8),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFD7E3FF),
    secondaryContainer = Color(0xFFD9E4F2),
    background = Color(0xFFF8F9FD),
    surface = Color(0xFFFFFFFF),
    onSurfaceVariant = Color(0xFF44474F),
    outline = Color(0xFF74777F),
    error = Color(0xFFBA1A1A),
)

/** The app's Material 3 theme: a dark or a light color scheme and the default type scale. */
@Composable
fun ZetrTheme(darkTheme: Boolean = true, content: @Composable () -> Unit) {
    // The darkTheme parameter defaults to true, so a caller that passes nothing gets DarkColors.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = Typography(),
        content = content,
    )
}
