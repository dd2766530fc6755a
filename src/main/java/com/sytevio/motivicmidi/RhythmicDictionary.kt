package com.sytevio.motivicmidi

/**
 * Bit 15 is step 0, matching SequenceEvaluator.shouldPlay. STEADY_EIGHTH 0xAAAA sounds on the even
 * steps 0, 2, … 14.
 */
object RhythmicDictionary {
    // Single hit on step 0
    const val STATIC_BLOCK = 0b1000_0000_0000_0000 // 0x8000

    // Alberti bass voice patterns
    const val ALBERTI_ROOT = 0b1000_0000_1000_0000 // 0x8080
    const val ALBERTI_THIRD = 0b0000_1000_0000_1000 // 0x0808
    const val ALBERTI_FIFTH = 0b0010_0010_0010_0010 // 0x2222
    const val ALBERTI_OCTAVE = 0b0000_0010_0000_0010 // 0x0202

    // Syncopated accents (steps 0, 3, 5, 8, 11, 14)
    const val SYNCOPATED_COMP = 0b1001_0100_1001_0010 // 0x9492

    // Steady eighth notes and continuous sixteenth notes
    const val STEADY_EIGHTH = 0b1010_1010_1010_1010 // 0xAAAA
    const val SIXTEENTH_CASCADE = 0b1111_1111_1111_1111 // 0xFFFF
}
