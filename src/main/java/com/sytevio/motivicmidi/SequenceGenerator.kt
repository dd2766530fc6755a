package com.sytevio.motivicmidi

/**
 * Transforms a block of voices into a time-stamped pattern (Figuration).
 * Live step delays:
 * - ROLL: 30ms per step
 * - All other figurations: 120ms per step
 */
object SequenceGenerator {

    fun buildTemporalPattern(notes: IntArray, figuration: PadFiguration): List<Pair<Int, Int>> {
        // Sorts a copy, so input order never matters and duplicate notes are kept. Empty input
        // gives an empty list.
        val sortedNotes = notes.sorted()
        val result = mutableListOf<Pair<Int, Int>>()

        when (figuration) {
            PadFiguration.BLOCK -> sortedNotes.forEach { result.add(it to 0) }
            // Steps run 0..n-1 from the lowest note. The DOWN branch below gives step 0 to the
            // highest note.
            PadFiguration.ROLL_UP, PadFiguration.ARP_UP -> sortedNotes.forEachIndexed { i, note -> result.add(note to i) }
            PadFiguration.ROLL_DOWN, PadFiguration.ARP_DOWN -> sortedNotes.reversed().forEachIndexed { i, note -> result.add(note to i) }
        }
        return result
    }

    fun generateLivePadSequence(
        notes: IntArray,
        figuration: PadFiguration,
        sampleRate: Int = 48000
    ): IntArray {
        val timeline = buildTemporalPattern(notes, figuration)
        // Pre-allocate the exact array size needed (4 ints per note: delta, status, note, velocity)
        val outputBuffer = IntArray(timeline.size * 4)

        val delaySeconds = when (figuration) {
            PadFiguration.ROLL_UP, PadFiguration.ROLL_DOWN -> 0.03
            else -> 0.12
        }

        // At 48000 Hz this is 1440 samples for rolls and 5760 for everything else.
        val stepDuration = (sampleRate * delaySeconds).toInt()
        var bufferIndex = 0

        timeline.forEach { (note, step) ->
            outputBuffer[bufferIndex++] = step * stepDuration // Delta time
            outputBuffer[bufferIndex++] = 144 // Note-On Status (Ch 1)
            outputBuffer[bufferIndex++] = note // MIDI Note
            outputBuffer[bufferIndex++] = 100 // Velocity
        }

        return outputBuffer
    }

    fun generate4BarExportTimeline(
        degrees: List<Int>,
        extensions: Map<Int, Int>,
        voicings: Map<Int, PadVoicing>,
        figurations: Map<Int, PadFiguration>,
        scale: MusicalScale,
        key: Int,
        octaveOffset: Int,
        ppqn: Int = 480
    ): List<MidiTickEvent> {

        val events = mutableListOf<MidiTickEvent>()

        // At the default 480 PPQN: bar 1920, eighth 240, thirty-second 60, gate 1860 ticks.
        val barTicks = ppqn * 4        // 1 bar (4/4)
        val blockDelayInTicks = ppqn / 2 // an eighth note
        val rollDelayInTicks = ppqn / 8  // a thirty-second note
        val gateTicks = barTicks - 60  // Note-Off lands just before the next bar's Note-On

        // VoiceLeader keeps the last voicing between calls. Resetting makes bar one centre on the
        // range instead of following earlier playback.
        VoiceLeader.reset()

        // Render each degree
        degrees.forEachIndexed { barIndex, degree ->
            val extension = extensions[degree] ?: 7
            val voicing = voicings[degree] ?: PadVoicing.ROOT_POSITION
            val figuration = figurations[degree] ?: PadFiguration.BLOCK

            val identity = ChordGenerator.createIdentity(scale, degree, extension)
            val intervals = ChordGenerator.realize(identity)
            val requestedIntervals = ChordGenerator.applyOmissionRules(intervals, extension)

            // Example: rootMidi 62, interval 4, key 60, octaveOffset 0 gives 60 + (2 + 4) + 0 =
            // 66.
            val absolutePitches = requestedIntervals.map { interval ->
                val intervalFromCenter = (identity.rootMidi - 60) + interval
                key + intervalFromCenter + (octaveOffset * 12)
            }

            // This call also stores the result, so each later bar is pulled toward this bar's
            // average pitch.
            val optimalBlock = VoiceLeader.getOptimalVoicing(absolutePitches, voicing, 60 + octaveOffset * 12..84 + octaveOffset * 12)

            val notesWithDelays = buildTemporalPattern(optimalBlock.sorted().toIntArray(), figuration)

            val barStartTick = barIndex * barTicks

            notesWithDelays.forEach { (note, step) ->

                // Rolls use a much tighter step than the other figurations
                val delayIntervalTicks = when (figuration) {
                    PadFiguration.ROLL_UP, PadFiguration.ROLL_DOWN -> rollDelayInTicks
                    else -> blockDelayInTicks
                }

                val noteOnTick = barStartTick + (step * delayIntervalTicks)
                // Every note in a bar releases at the same tick, however late its Note-On was.
                val noteOffTick = barStartTick + gateTicks

                events.add(MidiTickEvent(noteOnTick, 144, note, 100))
                // Note-Off status on channel 1, with velocity 0.
                events.add(MidiTickEvent(noteOffTick, 128, note, 0))
            }
        }

        // Sort by MidiTickEvent's natural ordering
        return events.sorted()
    }
}
