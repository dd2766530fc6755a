/*
 * Draws a two-octave piano keyboard starting at MIDI note 60 and fills each key whose MIDI number
 * appears in activeNotes with a highlight colour. The white keys are drawn first, each with an
 * outline. The black keys are drawn afterwards so that they paint over the white keys at the
 * boundaries they straddle. Only notes 60 through 83 map to a key, so any other value in
 * activeNotes has no visible effect.
 */
package com.sytevio.motivicmidi

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.sytevio.motivicmidi.ui.theme.BlackKeyHighlight
import com.sytevio.motivicmidi.ui.theme.WhiteKeyHighlight

@Composable
fun LivePianoVisualizer(activeNotes: List<Int>) {
    val surfaceVariantColor = Color(0xFFF8F8F8)
    val outlineColor = Color(0xFF121212)
    val onSurfaceColor = Color(0xFF2C2C2C)

    val density = LocalDensity.current

    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(70.dp)
            .padding(bottom = 8.dp)
    ) {
        // The 12dp inset is applied on both sides, so the keys get the canvas width minus 24dp.
        val paddingHorizontal = with(density) { 12.dp.toPx() }
        val availableWidth = size.width - (paddingHorizontal * 2)

        val middleCNumber = 60

        // Each key takes a fourteenth of the usable width, capped at 36dp, and leftover space is
        // split evenly to centre the keyboard; for example, 700px usable at density 1 gives a 36px
        // key, a 504px keyboard and startX = 12 + 98 = 110.
        val keyWidth = (availableWidth / 14).coerceAtMost(with(density) { 36.dp.toPx() })
        val totalKeysWidth = keyWidth * 14
        val startX = paddingHorizontal + (availableWidth - totalKeysWidth) / 2

        // Draw White Keys
        for (index in 0 until 14) {
            val octaveIdx = index / 7
            val modulo = index % 7
            // Maps a white key's position in its octave to the semitone of C, D, E, F, G, A or B
            // above that octave's C.
            val semitoneOffset = when (modulo) {
                1 -> 2
                2 -> 4
                3 -> 5
                4 -> 7
                5 -> 9
                6 -> 11
                else -> 0
            }
            // For example, index 9 gives octave 1 and position 2, so the note is 60 + 12 + 4 = 76,
            // the E in the upper octave.
            val midiNote = middleCNumber + octaveIdx * 12 + semitoneOffset
            val isActive = activeNotes.contains(midiNote)

            val color = if (isActive) WhiteKeyHighlight else surfaceVariantColor

            val xPos = startX + index * keyWidth
            drawRoundRect(
                color = color,
                topLeft = Offset(xPos, 0f),
                size = Size(keyWidth, size.height),
                cornerRadius = CornerRadius(2.dp.toPx())
            )
            // The outline is inset by 1px and shrunk by 2px so that the 2px stroke stays within
            // the key's own rectangle.
            drawRoundRect(
                color = outlineColor.copy(alpha = 0.5f),
                topLeft = Offset(xPos + 1f, 1f),
                size = Size(keyWidth - 2f, size.height - 2f),
                cornerRadius = CornerRadius(2.dp.toPx()),
                style = Stroke(width = 2f)
            )
        }

        // Draw Black Keys
        val blackKeyWidth = keyWidth * 0.55f
        val blackKeyHeight = size.height * 0.6f

        // This loop runs after the white keys so the shorter black keys are painted on top of
        // them.
        for (index in 0 until 14) {
            val modulo = index % 7
            // No black key after E and B, nor after the last white key
            if (modulo == 2 || modulo == 6 || index == 13) continue

            val octaveIdx = index / 7
            // Gives the semitone of the sharp just above the white key at this position; for
            // example, position 3 (F) gives 6 (F sharp).
            val semitoneOffset = when (modulo) {
                0 -> 1
                1 -> 3
                3 -> 6
                4 -> 8
                5 -> 10
                else -> 0
            }
            val midiNote = middleCNumber + octaveIdx * 12 + semitoneOffset
            val isActive = activeNotes.contains(midiNote)

            val color = if (isActive) BlackKeyHighlight else onSurfaceColor

            // Each black key is centred on the right edge of its white key, so it covers half of
            // each neighbouring white key.
            val boundaryX = startX + (index + 1) * keyWidth
            drawRoundRect(
                color = color,
                topLeft = Offset(boundaryX - blackKeyWidth / 2f, 0f),
                size = Size(blackKeyWidth, blackKeyHeight),
                cornerRadius = CornerRadius(2.dp.toPx())
            )
        }
    }
}
