package com.sytevio.motivicmidi

import kotlin.math.abs

/**
 * The previous voicing lives here and is shared by every caller until reset().
 */
object VoiceLeader {

    private var currentVoicing: List<Int> = emptyList()

    fun reset() {
        currentVoicing = emptyList()
    }

    /**
     * Enables real-time dynamic range shifting based on contemporary ranges.
     */
    fun getOptimalVoicing(
        intervals: List<Int>,
        requestedVoicing: PadVoicing,
        preferredRange: IntRange = 60..84 // C4 to C6
    ): List<Int> {
        // 1. Resolve the requested inversion anchor
        val structuralBlock = applyVoicingRule(intervals, requestedVoicing)

        // 2. Find the octave position closest to the previous voicing inside our target range
        val optimizedBlock = findOptimalOctaveShift(structuralBlock, preferredRange)

        // Stored sorted, so the next call targets this chord's average pitch.
        currentVoicing = optimizedBlock.sorted()
        return currentVoicing
    }

    private fun applyVoicingRule(intervals: List<Int>, voicing: PadVoicing): List<Int> {
        if (intervals.isEmpty()) return emptyList()

        // Step 1: Initial state is always Root Position
        val block = mutableListOf(intervals[0])
        var lastPitch = intervals[0]

        for (i in 1 until intervals.size) {
            var next = intervals[i]
            // Each voice is stacked at or above the one before, e.g. [7, 0] becomes [7, 12]. Equal
            // pitches are not raised.
            while (next < lastPitch) next += 12
            block.add(next)
            lastPitch = next
        }

        // Step 2: Raise the lowest voices an octave for inversions
        when (voicing) {
            PadVoicing.ROOT_POSITION -> Unit // Structural baseline established
            PadVoicing.FIRST_INVERSION -> {
                // This only applies when there are enough voices; otherwise the block stays in
                // root position. Example: 60, 64, 67 becomes 72, 64, 67.
                if (block.size > 1) block[0] += 12
            }
            PadVoicing.SECOND_INVERSION -> {
                if (block.size > 2) {
                    block[0] += 12
                    block[1] += 12
                }
            }
            PadVoicing.THIRD_INVERSION -> {
                if (block.size > 3) {
                    block[0] += 12
                    block[1] += 12
                    block[2] += 12
                }
            }
        }

        return block
    }

    private fun findOptimalOctaveShift(structuralBlock: List<Int>, range: IntRange): List<Int> {
        if (structuralBlock.isEmpty()) return emptyList()
        if (currentVoicing.isEmpty()) {
            // No previous voicing: just anchor the entire block to the center of the preferred range
            val targetCenter = (range.first + range.last) / 2.0
            // Example: for range 60..84 the centre is 72. A block averaging 64 gives round(0.67) =
            // 1, so it shifts up 12.
            val offset = Math.round((targetCenter - structuralBlock.average()) / 12.0).toInt()
            return structuralBlock.map { it + (offset * 12) }
        }

        // Target the previous chord's average pitch, clamped to the range
        val continuityTarget = currentVoicing.average().coerceIn(range.first.toDouble(), range.last.toDouble())

        var bestShiftedBlock = structuralBlock
        var minDistance = Int.MAX_VALUE

        // Test shifting the entire block up/down by intervals of 12 (One octave)
        for (octaveShift in -3..3) {
            val shiftedBlock = structuralBlock.map { it + (octaveShift * 12) }
            val blockAverage = shiftedBlock.average()
            // The distance is truncated to whole semitones. With strict < below, a tie keeps the
            // lower shift.
            val distanceFromTarget = abs(continuityTarget - blockAverage).toInt()

            if (distanceFromTarget < minDistance) {
                minDistance = distanceFromTarget
                bestShiftedBlock = shiftedBlock
            }
        }

        return bestShiftedBlock
    }
}
