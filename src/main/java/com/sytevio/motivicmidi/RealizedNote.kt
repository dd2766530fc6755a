/*
 * Pairs a MIDI offset with the role of that note.
 */
package com.sytevio.motivicmidi

internal data class RealizedNote(val midiOffset: Int, val role: NoteRole)
