/*
 * ARGB color constants; the two highlights seed the app color scheme.
 */
package com.sytevio.motivicmidi.ui.theme

import androidx.compose.ui.graphics.Color

val WhiteKeyHighlight = Color(0xFF00BCD4)
val BlackKeyHighlight = Color(0xFFFF3D00)
val VisualizerBackground = Color(0xFF1E1E1E)
