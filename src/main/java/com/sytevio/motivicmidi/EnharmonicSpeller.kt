/*
 * Spells MIDI notes for a key given as a root. The key's pitch class picks the flat or sharp
 * letter table, which gives a staff step counted seven per octave, an accidental only black keys
 * get, and a name built from both. The same note can fall on two letters: 70 is A♯ on step 40 in E
 * and B♭ on step 41 in F.
 */
package com.sytevio.motivicmidi

/**
 * Spells a MIDI note in a key, given by its root (60..71). A black key is a sharp in a sharp key
 * (C G D A E B) and a flat in a flat key (F B♭ E♭ A♭ D♭ G♭); white keys are natural.
 */
object EnharmonicSpeller {
    private val FLAT_KEYS = listOf(5, 10, 3, 8, 1, 6)
    private val BLACK_KEYS = listOf(1, 3, 6, 8, 10)
    // Letter index (C = 0 … B = 6) of each pitch class, spelled with sharps or with flats.
    private val SHARP_LETTERS = intArrayOf(0, 0, 1, 1, 2, 3, 3, 4, 4, 5, 5, 6)
    private val FLAT_LETTERS = intArrayOf(0, 1, 1, 2, 2, 3, 4, 4, 5, 5, 6, 6)

    private fun isFlatKey(key: Int) = key % 12 in FLAT_KEYS

    /**
     * Letter names counted upward, seven per octave, so each step is one staff line or space.
     */
    fun getDiatonicStep(midi: Int, key: Int): Int {
        val letters = if (isFlatKey(key)) FLAT_LETTERS else SHARP_LETTERS
        // Octave times seven plus the letter index, so 64 in C is 5·7 + 2 = 37.
        return (midi / 12) * 7 + letters[midi % 12]
    }

    /**
     * 0 for a natural, 1 for a sharp, -1 for a flat.
     */
    fun getAccidental(midi: Int, key: Int): Int = when {
        midi % 12 !in BLACK_KEYS -> 0
        isFlatKey(key) -> -1
        else -> 1
    }

    fun getSpelledName(midi: Int, key: Int): String =
        "CDEFGAB"[getDiatonicStep(midi, key) % 7] + when (getAccidental(midi, key)) {
            1 -> "♯"
            -1 -> "♭"
            else -> ""
        }
}
