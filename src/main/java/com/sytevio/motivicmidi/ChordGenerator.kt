/*
 * Builds chords by stacking every other tone of a 12-bit scale mask into a ChordIdentity, which
 * realize and getChordName then read. applyOmissionRules is separate: it trims a plain interval
 * list and holds no state.
 */
package com.sytevio.motivicmidi

object ChordGenerator {
    fun createIdentity(scale: MusicalScale, degree: Int, extensions: Int): ChordIdentity {
        // Bits 0..11 of the mask give the scale's pitch classes in ascending order, e.g. a mask
        // with bits 0,2,4,5,7,9,11 set gives [0,2,4,5,7,9,11].
        val masterSlots = (0..11).filter { (scale.bitmask shr it) and 1 == 1 }
        val totalSlots = masterSlots.size
        // A value of 3 gives a triad, 9 gives five tones and any other value gives four, never
        // more than the scale holds.
        val structuralCount = when(extensions) { 3 -> 3; 9 -> 5; else -> 4 }.coerceAtMost(totalSlots)
        // Degree is 1-based; degrees past the scale length wrap around.
        val startIdx = (degree - 1) % totalSlots
        val rootAbsMidi = 60 + masterSlots[startIdx]
        val baseSemi = masterSlots[startIdx]
        // Tone i is scale index startIdx+2i, and each wrap past the scale's end adds 12: major
        // scale, degree 2 gives indices 1,3,5,7 and intervals [0,3,7,10].
        val rawIntervals = (0 until structuralCount).map { i ->
            val s = startIdx + (i * 2)
            (s / totalSlots) * 12 + (masterSlots[s % totalSlots] - baseSemi)
        }
        return ChordIdentity(rootAbsMidi, rawIntervals, extensions, scale)
    }
    fun realize(identity: ChordIdentity): List<Int> {
        // Each interval is tagged core or tension by its position and mapped to its midiOffset.
        return identity.absoluteIntervals.mapIndexed { index, interval ->
            // Indices 0-3 (root, 3rd, 5th, 7th) are CORE, higher indices are tensions
            val role = if (index <= 3) NoteRole.CORE else NoteRole.TENSION
            RealizedNote(interval, role)
        }.map { it.midiOffset }
    }
    fun applyOmissionRules(stackedIntervals: List<Int>, extensions: Int, isRootless: Boolean = false): List<Int> {
        val refined = stackedIntervals.toMutableList()
        if (isRootless && refined.isNotEmpty()) refined.removeAt(0)
        // Ninth chords with more than two tones drop the first perfect fifth (7), e.g.
        // [0,4,7,10,14] rootless gives [4,10,14].
        if (extensions >= 9 && refined.size > 2) {
            val fifthIdx = refined.indexOf(7)
            if (fifthIdx != -1) refined.removeAt(fifthIdx)
        }
        return refined
    }

    fun getChordName(identity: ChordIdentity, rootKey: Int): String {
        val rootName = EnharmonicSpeller.getSpelledName(identity.rootMidi + rootKey - 60, rootKey)
        val intervals = identity.absoluteIntervals

        // Flags match exact semitones above the root, so [0,3,7,10] sets hasb3 and hasb7 and
        // yields "m7".
        val hasM3 = intervals.contains(4); val hasb3 = intervals.contains(3)
        val hasb5 = intervals.contains(6)
        val hasAug5 = intervals.contains(8); val hasdim7 = intervals.contains(9)
        val hasb7 = intervals.contains(10); val hasM7 = intervals.contains(11)
        val hasb9 = intervals.contains(13); val hasP9 = intervals.contains(14)
        val hasSharp9 = intervals.contains(15)

        val suffix = when {
            // Ninth chords are named first; without a minor third the fallback is "9", otherwise
            // "m9".
            identity.extensions == 9 -> when {
                hasM7 && hasP9 -> "maj9"
                hasM7 && hasSharp9 -> "maj7#9"
                hasb7 && hasb3 && hasP9 -> "m9"
                hasb7 && hasb3 && hasb9 -> "m7b9"
                hasb7 && hasM3 && hasP9 -> "9"
                hasb7 && hasM3 && hasb9 -> "7b9"
                hasb7 && hasM3 && hasSharp9 -> "7#9"
                !hasb3 -> "9"
                else -> "m9"
            }

            hasM3 && hasM7 -> if (hasAug5) "maj7#5" else "maj7"
            // This test must come before plain "m7", because a half-diminished set also contains
            // both b3 and b7.
            hasb3 && hasb5 && hasb7 -> "m7b5"
            hasb3 && hasb7 -> "m7"
            hasM3 && hasb7 -> if (hasb5) "7b5" else if (hasAug5) "7#5" else "7"
            hasb3 && hasb5 && hasdim7 -> "dim7"
            hasM3 && hasAug5 -> "aug"
            hasb3 && hasb5 -> "dim"
            hasb3 -> "m"
            hasM3 -> ""
            // Sus names are reached only when neither third is present.
            intervals.contains(5) -> "sus4"
            intervals.contains(2) -> "sus2"
            else -> "???"
        }
        return rootName + suffix
    }
}
