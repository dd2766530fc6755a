/*
 * Lists four modes as seven intervals each, measured from the root. generateScale adds each
 * interval's semitones to a root Note and returns the seven resulting notes in list order.
 */
package com.sytevio.motivicmidi

enum class ScaleMode(val intervals: List<Interval>) {
    MAJOR(listOf(
        Interval.UNISON, Interval.MAJOR_SECOND, Interval.MAJOR_THIRD, Interval.PERFECT_FOURTH, 
        Interval.PERFECT_FIFTH, Interval.MAJOR_SIXTH, Interval.MAJOR_SEVENTH
    )),
    
    MINOR(listOf(
        Interval.UNISON, Interval.MAJOR_SECOND, Interval.MINOR_THIRD, Interval.PERFECT_FOURTH, 
        Interval.PERFECT_FIFTH, Interval.MINOR_SIXTH, Interval.MINOR_SEVENTH
    )),
    
    DORIAN(listOf(
        Interval.UNISON, Interval.MAJOR_SECOND, Interval.MINOR_THIRD, Interval.PERFECT_FOURTH, 
        Interval.PERFECT_FIFTH, Interval.MAJOR_SIXTH, Interval.MINOR_SEVENTH
    )),
    
    MIXOLYDIAN(listOf(
        Interval.UNISON, Interval.MAJOR_SECOND, Interval.MAJOR_THIRD, Interval.PERFECT_FOURTH, 
        Interval.PERFECT_FIFTH, Interval.MAJOR_SIXTH, Interval.MINOR_SEVENTH
    ));

    /**
     * Each sum goes through Note.plus, so a root high enough that an interval lands past 127
     * throws IllegalArgumentException instead of returning a shorter list.
     */
    fun generateScale(root: Note): List<Note> {
        return intervals.map {
            root + it.semitones
        }
    }
}
