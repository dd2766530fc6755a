/*
 * Ten intervals with their semitone spans above a root, from UNISON at 0 to MAJOR_SEVENTH at 11.
 */
package com.sytevio.motivicmidi

enum class Interval(val semitones: Int) {
    UNISON(0),
    MAJOR_SECOND(2),
    MINOR_THIRD(3),
    MAJOR_THIRD(4),
    PERFECT_FOURTH(5),
    PERFECT_FIFTH(7),
    MINOR_SIXTH(8),
    MAJOR_SIXTH(9),
    MINOR_SEVENTH(10),
    MAJOR_SEVENTH(11)
}
