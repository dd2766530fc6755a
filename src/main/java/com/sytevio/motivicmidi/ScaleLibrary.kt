package com.sytevio.motivicmidi

/**
 * Holds fixed MusicalScale constants and a list of them. In each 12-bit mask, a set bit i means
 * the note i semitones above the root is in the scale, and every mask here has bit 0 set. Related
 * scales are rotations of one another, which MusicalScale.getModeMask computes.
 */
object ScaleLibrary {
        // --- Major Tonalities & Modes ---
        val IONIAN = MusicalScale("Ionian (Major)", 0b101010110101)
        /**
         * Rotating IONIAN right by 2, the offset of its second note, gives this mask, so
         * IONIAN.getModeMask(2) equals DORIAN.bitmask.
         */
        val DORIAN = MusicalScale("Dorian", 0b011010101101)
        val PHRYGIAN = MusicalScale("Phrygian", 0b010110101011)
        /**
         * Differs from IONIAN only at bits 5 and 6, so their hammingDistance is 2.
         */
        val LYDIAN = MusicalScale("Lydian", 0b101011010101)
        val MIXOLYDIAN = MusicalScale("Mixolydian", 0b011010110101)

        // --- Natural Minor Tonalities & Modes ---
        val AEOLIAN = MusicalScale("Aeolian (Natural Minor)", 0b010110101101)
        /**
         * IONIAN.getModeMask(7) rotates by 11 and yields this mask.
         */
        val LOCRIAN = MusicalScale("Locrian", 0b010101101011)

        // --- Melodic Minor Tonalities & Modes ---
        val MELODIC_MINOR = MusicalScale("Melodic Minor", 0b101010101101)
        /**
         * MELODIC_MINOR.getModeMask(2) rotates by 2 and yields this mask.
         */
        val DORIAN_B2 = MusicalScale("Dorian b2", 0b011010101011)
        val LYDIAN_AUGMENTED = MusicalScale("Lydian Augmented", 0b101101010101)
        val LYDIAN_DOMINANT = MusicalScale("Lydian Dominant", 0b011011010101)
        val MIXOLYDIAN_B6 = MusicalScale("Mixolydian b6", 0b010110110101)
        val LOCRIAN_NATURAL_2 = MusicalScale("Locrian Natural 2", 0b010101101101)
        val ALTERED_SCALE = MusicalScale("Altered Scale", 0b010101011011)

        // --- Harmonic Minor Tonalities & Modes ---
        val HARMONIC_MINOR = MusicalScale("Harmonic Minor", 0b100110101101)
        val DORIAN_SHARP_4 = MusicalScale("Dorian #4", 0b011011001101)
        val PHRYGIAN_DOMINANT = MusicalScale("Phrygian Dominant", 0b010110110011)

        // --- Symmetrical & Pentatonic Scales ---
        val WHOLE_TONE = MusicalScale("Whole Tone", 0b010101010101)
        val DIMINISHED_WH = MusicalScale("Diminished (W-H)", 0b101101101101)
        val DIMINISHED_HW = MusicalScale("Diminished (H-W)", 0b011011011011)
        val MAJOR_PENTATONIC = MusicalScale("Major Pentatonic", 0b001010010101)
        val MINOR_PENTATONIC = MusicalScale("Minor Pentatonic", 0b010010101001)

        // All scales above, in declaration order
        val allScales = listOf(
                IONIAN, DORIAN, PHRYGIAN, LYDIAN, MIXOLYDIAN,
                AEOLIAN, LOCRIAN,
                MELODIC_MINOR, DORIAN_B2, LYDIAN_AUGMENTED, LYDIAN_DOMINANT, MIXOLYDIAN_B6, LOCRIAN_NATURAL_2, ALTERED_SCALE,
                HARMONIC_MINOR, DORIAN_SHARP_4, PHRYGIAN_DOMINANT,
                WHOLE_TONE, DIMINISHED_WH, DIMINISHED_HW, MAJOR_PENTATONIC, MINOR_PENTATONIC
        )
}
