/*
 * Wraps a MIDI note number kept in 0..127; plus and minus build new Notes, so 120 + 12 throws.
 */
package com.sytevio.motivicmidi

@JvmInline
value class Note(val midiNumber: Int) {
    init {
        require(midiNumber in 0..127) { "MIDI note must be strictly between 0 and 127" }
    }

    operator fun plus(semitones: Int): Note = Note(midiNumber + semitones)
    operator fun minus(semitones: Int): Note = Note(midiNumber - semitones)

    fun getPitchClass(): Int = midiNumber % 12
    fun getOctave(): Int = (midiNumber / 12) - 1 // Standard C4 = 60 convention
}
