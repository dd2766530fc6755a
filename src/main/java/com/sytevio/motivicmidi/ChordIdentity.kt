/*
 * Holds a chord's root note, its intervals above the root, its extension count and its scale.
 */
package com.sytevio.motivicmidi

data class ChordIdentity(
    val rootMidi: Int,
    val absoluteIntervals: List<Int>,
    val extensions: Int,
    val scaleContext: MusicalScale
)
