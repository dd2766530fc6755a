/*
 * Models a scale as a 12-bit mask, rotating it to derive modes and counting differing bits to
 * compare scales.
 */
package com.sytevio.motivicmidi

data class MusicalScale(val name: String, val bitmask: Int) {

    fun getModeMask(modeIndex: Int): Int {
        val semitoneOffset = getSemitoneOffset(modeIndex)
        val upperSlice = bitmask shl (12 - semitoneOffset)
        val lowerSlice = bitmask shr semitoneOffset

        // Cycle the bits without losing data outside the 12-bit boundary
        return (upperSlice or lowerSlice) and 0b111111111111
    }

    /**
     * Returns the position of the modeIndex-th set bit counted from bit 0, with 1 meaning the
     * lowest; 0 or a too-large index returns 0, so getModeMask leaves the mask unchanged.
     */
    private fun getSemitoneOffset(modeIndex: Int): Int {
        var notesFound = 0
        for (i in 0 until 12) {
            if ((bitmask shr i) and 1 == 1) {
                notesFound++
                if (notesFound == modeIndex) return i
            }
        }
        return 0
    }

    fun hammingDistance(other: MusicalScale): Int {
        return Integer.bitCount(bitmask xor other.bitmask)
    }
}
