/*
 * Tests the music helpers without a screen: chord names, omitted chord tones, enharmonic spelling,
 * mode notes, scale and step masks, roll timing and voice leading. name() builds a chord identity
 * from a scale, a degree and an extension and names it in a key given as a MIDI root, so name(62,
 * 1, 7) is degree 1 of Ionian in D, Dmaj7.
 */
package com.sytevio.motivicmidi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MusicTheoryTest {
    private fun name(key: Int, degree: Int, extension: Int, scale: MusicalScale = ScaleLibrary.IONIAN) =
        ChordGenerator.getChordName(ChordGenerator.createIdentity(scale, degree, extension), key)

    @Test
    fun chordNamesSpellTheSoundingRootInTheKey() {
        assertEquals("Dmaj7", name(62, 1, 7))
        assertEquals("B♭maj7", name(65, 4, 7))
        assertEquals("Dm7", name(60, 2, 7))
        // Triads, sevenths and ninths in C, and the harmonic minor's degree 7, which gives a
        // diminished seventh instead of Ionian's Bm7b5.
        assertEquals(listOf("C", "Dm", "Bm7b5", "G9", "Am9", "Bdim7"), listOf(
            name(60, 1, 3), name(60, 2, 3), name(60, 7, 7), name(60, 5, 9), name(60, 6, 9),
            name(60, 7, 7, ScaleLibrary.HARMONIC_MINOR)
        ))
    }

    @Test
    fun ninthChordsDropTheFifthOnly() {
        val ninth = ChordGenerator.realize(ChordGenerator.createIdentity(ScaleLibrary.IONIAN, 1, 9))
        // The C ninth 0 4 7 11 14 loses only the fifth; a seventh chord keeps all four notes.
        assertEquals(listOf(0, 4, 11, 14), ChordGenerator.applyOmissionRules(ninth, 9))
        assertEquals(listOf(0, 4, 7, 11), ChordGenerator.applyOmissionRules(listOf(0, 4, 7, 11), 7))
    }

    @Test
    fun blackKeysAreSharpsInSharpKeysAndFlatsInFlatKeys() {
        // A♯4 in E sits on the A step, B♭4 in F on the B step; E4 (bottom line) and F5 (top line)
        // are eight steps apart.
        assertEquals(listOf(5 * 7 + 5, 1), listOf(EnharmonicSpeller.getDiatonicStep(70, 64), EnharmonicSpeller.getAccidental(70, 64)))
        assertEquals(listOf(5 * 7 + 6, -1), listOf(EnharmonicSpeller.getDiatonicStep(70, 65), EnharmonicSpeller.getAccidental(70, 65)))
        // E4 in C is step 5·7 + 2 = 37 and F5 is 6·7 + 3 = 45, so they are 8 steps apart.
        assertEquals(8, EnharmonicSpeller.getDiatonicStep(77, 60) - EnharmonicSpeller.getDiatonicStep(64, 60))
        assertEquals(listOf("C♯", "D♭", "E"), listOf(
            EnharmonicSpeller.getSpelledName(61, 62), EnharmonicSpeller.getSpelledName(61, 65), EnharmonicSpeller.getSpelledName(64, 65)
        ))
    }

    @Test
    fun modesGiveTheirNotesAndFailPastMidi127() {
        assertEquals(listOf(60, 62, 64, 65, 67, 69, 71), ScaleMode.MAJOR.generateScale(Note(60)).map { it.midiNumber })
        assertEquals(listOf(60, 62, 63, 65, 67, 69, 70), ScaleMode.DORIAN.generateScale(Note(60)).map { it.midiNumber })
        // From 120 the major scale reaches 120 + 11 = 131, past 127, and must throw
        // IllegalArgumentException.
        assertEquals(IllegalArgumentException::class.java, runCatching { ScaleMode.MAJOR.generateScale(Note(120)) }.exceptionOrNull()?.javaClass)
    }

    @Test
    fun scaleMasksRotateIntoModesAndCountDifferences() {
        assertEquals(22, ScaleLibrary.allScales.size)
        assertEquals(ScaleLibrary.DORIAN.bitmask, ScaleLibrary.IONIAN.getModeMask(2))
        assertEquals(ScaleLibrary.MAJOR_PENTATONIC.bitmask, ScaleLibrary.MAJOR_PENTATONIC.getModeMask(6))
        // Ionian and Lydian differ only in F against F♯, so two bits differ.
        assertEquals(2, ScaleLibrary.IONIAN.hammingDistance(ScaleLibrary.LYDIAN))
    }

    @Test
    fun stepMasksPlayFromTheHighBitAndStayInSixteenSteps() {
        val alberti = PatternLibrary.ALBERTI.voiceMasks[0]
        // Step 0 reads the highest of sixteen bits. Alberti's first voice sounds on steps 0 and 8,
        // and step 16 is out of range.
        assertEquals(listOf(0, 8), (0..15).filter { SequenceEvaluator.shouldPlay(alberti, it) })
        assertEquals(listOf(12), (0..15).filter { SequenceEvaluator.shouldPlay(PatternLibrary.ARPEGGIO_UP.voiceMasks[3], it) })
        assertTrue(SequenceEvaluator.shouldPlay(RhythmicDictionary.STEADY_EIGHTH, 14))
        // Steady eighths sound on even steps only.
        assertFalse(SequenceEvaluator.shouldPlay(RhythmicDictionary.STEADY_EIGHTH, 15))
        assertTrue(runCatching { SequenceEvaluator.shouldPlay(alberti, 16) }.isFailure)
    }

    @Test
    fun rollsStepThirtyMillisecondsFromTheTopForRollDown() {
        // Flattened time, status, note and velocity groups, as in the scheduleMidiBatch log line.
        // The notes are sorted from the top, 67 64 60, 1440 apart.
        assertEquals(
            listOf(0, 144, 67, 100, 1440, 144, 64, 100, 2880, 144, 60, 100),
            SequenceGenerator.generateLivePadSequence(intArrayOf(64, 60, 67), PadFiguration.ROLL_DOWN).toList()
        )
    }

    @Test
    fun voiceLeadingCentresTheFirstChordThenFollowsThePrevious() {
        // The voice leader keeps the previous chord between calls, so reset gives each check a
        // fresh first chord.
        VoiceLeader.reset()
        assertEquals(listOf(64, 67, 72), VoiceLeader.getOptimalVoicing(listOf(60, 64, 67), PadVoicing.FIRST_INVERSION))
        VoiceLeader.reset()
        // A first chord is moved by octaves to sit around 72, whatever its input octave: 48 52 55
        // becomes 72 76 79.
        assertEquals(listOf(72, 76, 79), VoiceLeader.getOptimalVoicing(listOf(48, 52, 55), PadVoicing.ROOT_POSITION))
        // Centred alone this chord would stay at 64..72; after the previous one it moves up.
        assertEquals(listOf(76, 80, 84), VoiceLeader.getOptimalVoicing(listOf(64, 68, 72), PadVoicing.ROOT_POSITION))
    }
}
