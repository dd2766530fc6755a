/*
 * Draws a five-line treble staff with a G clef and places one oval notehead per active (pitch,
 * stack index) pair. Vertical position comes from EnharmonicSpeller's diatonic step measured
 * against E4 on the bottom line. Horizontal position comes from the stack index, centred on the
 * canvas. Notes are drawn from highest pitch down, and each sharp or flat is recorded in a shared
 * list so later accidentals can be shifted left to avoid overlapping earlier ones. Ledger lines
 * are added for notes above or below the staff.
 */
package com.sytevio.motivicmidi

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp
import com.sytevio.motivicmidi.ui.theme.BlackKeyHighlight
import com.sytevio.motivicmidi.ui.theme.WhiteKeyHighlight
import kotlin.math.abs
import kotlin.math.roundToInt

@Composable
fun LiveStaffVisualizer(activePatterns: List<Pair<Int, Int>>, key: Int) {
    val staffLineColor = Color(0xFF222222)
    
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(140.dp)
            .background(Color.Transparent)
    ) {
        val w = size.width
        val h = size.height
        // One unit is the gap between staff lines, rounded to whole pixels; for example, h = 180
        // gives unit 20, f5Y 40 and e4Y 120, so the lines fall at 40, 60, 80, 100 and 120.
        val unit = (h / 9).roundToInt().toFloat()
        val staffLeft = 40f
        val staffRight = w - 40f

        // Staff anchors, rounded to whole pixels
        val f5Y = (unit * 2).roundToInt().toFloat()
        val e4Y = f5Y + (unit * 4).roundToInt().toFloat()

        // Keeps the hairline at least one pixel wide on low-density screens.
        val lineStroke = 1.dp.toPx().coerceAtLeast(1f)
        
        // Draw the 5 lines of the static staff (F5 line = top)
        for (i in 0..4) {
            val y = f5Y + i * unit
            drawLine(
                color = staffLineColor.copy(alpha = 0.25f),
                start = Offset(staffLeft, y),
                end = Offset(staffRight, y),
                strokeWidth = lineStroke
            )
        }

        // Draw the G clef at the left edge of the staff
        drawIntoCanvas { canvas ->
            val textPaint = android.graphics.Paint().apply {
                color = android.graphics.Color.DKGRAY
                textSize = unit * 3.2f
                isAntiAlias = true
            }
            val charStr = String(Character.toChars(0x1D11E)) // U+1D11E G Clef
            // Draws the glyph at x = 30, with its baseline 0.8 unit above the bottom line.
            canvas.nativeCanvas.drawText(charStr, 12f + 18f, e4Y - (unit * 0.8f), textPaint)
        }

        // At this radius the oval is about 0.91 unit tall, so it fits inside one line gap.
        val noteRadius = unit / 2.2f
        val centerX = w / 2f
        val spacingX = 115f
        
        // maxOf throws on an empty list, so an empty list is given width 0 here.
        val maxStackSize = if (activePatterns.isEmpty()) 0 else activePatterns.maxOf { it.second }
        val stackWidth = maxStackSize * spacingX
        val startX = centerX - (stackWidth / 2f)

        // Sort active patterns by pitch (high to low)
        val sortedPatterns = activePatterns.sortedByDescending { it.first }

        // Collects accidentals already drawn during this pass; because notes run from high to low,
        // higher notes get the slot nearest their head.
        val placedSymbols = mutableListOf<PlacedAccidental>()

        drawIntoCanvas { canvas ->
            val accidentalPaint = android.graphics.Paint().apply {
                color = android.graphics.Color.DKGRAY
                textSize = unit * 2.2f
                isAntiAlias = true
                isFakeBoldText = true 
                textAlign = android.graphics.Paint.Align.RIGHT
            }
            
            for ((note, stackIndex) in sortedPatterns) {
                val step = EnharmonicSpeller.getDiatonicStep(note, key)
                // Each diatonic step is half a unit, so a note two steps above E4 sits one line
                // higher, at e4Y - unit.
                val yPos = e4Y - (step - EnharmonicSpeller.getDiatonicStep(64, key)) * (unit / 2f)
                // Centres the stack. If centring would start left of x = 120, the stack is
                // left-aligned at 120 instead, leaving room for the clef.
                val xPos = if (startX < 120f) stackIndex * spacingX + 120f else startX + (stackIndex * spacingX)
                
                val semitone = note % 12
                val isBlackKey = semitone in listOf(1, 3, 6, 8, 10)
                val noteColor = if (isBlackKey) BlackKeyHighlight else WhiteKeyHighlight

                // Enharmonic symbol collision checker with spatial offset tracking
                val accidental = EnharmonicSpeller.getAccidental(note, key)
                if (accidental != 0) {
                    // A value of 1 draws a sharp, and any other nonzero value draws a flat.
                    val symbol = if (accidental == 1) "♯" else "♭"
                    // The oval extends 1.4 radii each side of xPos, so the right-aligned symbol
                    // ends 0.4 radius left of the notehead.
                    var placedX = xPos - noteRadius * 1.8f
                    
                    // Shift to left if overlapping another symbol on the same or nearby tier
                    var overlaps = true
                    // After each left shift of 1.5 radii, the scan starts over. It stops only when
                    // no placed symbol lies within 1.5 units vertically and 2 radii horizontally.
                    while (overlaps) {
                        overlaps = false
                        for (placed in placedSymbols) {
                            if (abs(placed.y - yPos) < unit * 1.5f && abs(placed.x - placedX) < noteRadius * 2.0f) {
                                overlaps = true
                                placedX -= noteRadius * 1.5f
                                break
                            }
                        }
                    }
                    placedSymbols.add(PlacedAccidental(yPos, placedX))
                    // The paint is right-aligned, so placedX is the symbol's right edge; the 0.35
                    // unit offset lowers the baseline toward the note's centre.
                    canvas.nativeCanvas.drawText(symbol, placedX, yPos + unit * 0.35f, accidentalPaint)
                }

                // Draw ledger lines if note is below the staff
                var belowY = e4Y + unit
                // The first ledger line is one unit below e4Y. A note on it gets one line, and a
                // note half a unit below e4Y gets none. The 1-pixel tolerance absorbs float
                // rounding.
                if (yPos >= belowY - 1f) {
                    while (belowY <= yPos + 1f) {
                        drawLine(
                            color = staffLineColor.copy(alpha = 0.4f),
                            start = Offset(xPos - unit * 2.5f / 2f, belowY),
                            end = Offset(xPos + unit * 2.5f / 2f, belowY),
                            strokeWidth = lineStroke
                        )
                        belowY += unit
                    }
                }

                // Draw ledger lines if note is above the staff
                var aboveY = f5Y - unit
                // This mirrors the lower case, starting one unit above f5Y and stepping upward
                // until it passes the note.
                if (yPos <= aboveY + 1f) {
                    while (aboveY >= yPos - 1f) {
                        drawLine(
                            color = staffLineColor.copy(alpha = 0.4f),
                            start = Offset(xPos - unit * 2.5f / 2f, aboveY),
                            end = Offset(xPos + unit * 2.5f / 2f, aboveY),
                            strokeWidth = lineStroke
                        )
                        aboveY -= unit
                    }
                }

                // Draw note ellipse
                drawOval(
                    color = noteColor,
                    topLeft = Offset(xPos - noteRadius * 1.4f, yPos - noteRadius),
                    size = Size(noteRadius * 2.8f, noteRadius * 2f)
                )
            }
        }
    }
}
