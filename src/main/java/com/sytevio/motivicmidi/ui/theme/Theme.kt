/*
 * Wraps any composable content in MaterialTheme with one fixed light color scheme, built from the
 * key highlight colors, plus the shared Typography.
 */
package com.sytevio.motivicmidi.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Secondary and its container reuse the white-key highlight at 70% and 15% alpha, while tertiary
 * takes the black-key highlight.
 */
private val AppColorScheme = lightColorScheme(
    primary = WhiteKeyHighlight,
    onPrimary = Color.White,
    secondary = WhiteKeyHighlight.copy(alpha = 0.7f),
    tertiary = BlackKeyHighlight,
    background = Color(0xFFFAFAFA),
    surface = Color(0xFFFAFAFA),
    onBackground = Color(0xFF1E1E1E),
    onSurface = Color(0xFF1E1E1E),
    secondaryContainer = WhiteKeyHighlight.copy(alpha = 0.15f),
    onSecondaryContainer = Color(0xFF1E1E1E),
)

@Composable
fun MotivicMIDITheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = AppColorScheme,
        typography = Typography,
        content = content
    )
}
