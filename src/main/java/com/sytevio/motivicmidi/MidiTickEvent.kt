/*
 * Holds one MIDI event at an absolute tick, ordered by that tick.
 */
package com.sytevio.motivicmidi

data class MidiTickEvent(
    val absoluteTick: Int,
    val status: Int,
    val note: Int,
    val velocity: Int
) : Comparable<MidiTickEvent> {
    /**
     * Events at the same tick compare as equal, whatever their status, note or velocity.
     */
    override fun compareTo(other: MidiTickEvent): Int = absoluteTick.compareTo(other.absoluteTick)
}
