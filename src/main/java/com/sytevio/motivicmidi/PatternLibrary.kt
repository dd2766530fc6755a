package com.sytevio.motivicmidi

/**
 * Every list holds four 16-bit step masks. Read by SequenceEvaluator.shouldPlay, bit 15 is step 0,
 * so ALBERTI_ROOT 0x8080 sounds on steps 0 and 8, and ARPEGGIO_UP's 0x0008 sounds on step 12. Bits
 * above 15 are never read.
 */
object PatternLibrary {

    // A single hit on step 0 in each of the 4 measures (0x8000)
    val BLOCK = FigurationPattern(
        "Block Chords", listOf(
            RhythmicDictionary.STATIC_BLOCK,
            RhythmicDictionary.STATIC_BLOCK,
            RhythmicDictionary.STATIC_BLOCK,
            RhythmicDictionary.STATIC_BLOCK
        )
    )

    // Alberti bass: one voice pattern per entry
    val ALBERTI = FigurationPattern(
        "Alberti Bass", listOf(
            RhythmicDictionary.ALBERTI_ROOT,    // Entry 0: Root (0x8080)
            RhythmicDictionary.ALBERTI_THIRD,   // Entry 1: Third (0x0808)
            RhythmicDictionary.ALBERTI_FIFTH,   // Entry 2: Fifth (0x2222)
            RhythmicDictionary.ALBERTI_OCTAVE   // Entry 3: Octave (0x0202)
        )
    )

    // Syncopated accents, same mask in every entry
    val SYNCOPATED = FigurationPattern(
        "Syncopated Comp", listOf(
            RhythmicDictionary.SYNCOPATED_COMP,
            RhythmicDictionary.SYNCOPATED_COMP,
            RhythmicDictionary.SYNCOPATED_COMP,
            RhythmicDictionary.SYNCOPATED_COMP
        )
    )

    // Ascending arpeggio, each voice entering four steps later
    val ARPEGGIO_UP = FigurationPattern(
        "Arpeggio Up", listOf(
            0x8000, // Entry 0: Voice 1
            0x0800, // Entry 1: Voice 2
            0x0080, // Entry 2: Voice 3
            0x0008  // Entry 3: Voice 4
        )
    )
}
