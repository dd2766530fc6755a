/*
 * Step 0 reads the highest of 16 bits, so 0x8000 plays only step 0.
 */
package com.sytevio.motivicmidi

object SequenceEvaluator {
    fun shouldPlay(mask: Int, step: Int): Boolean {
        require(step in 0..15) { "Step must be bounded to a 16-step measure." }
        return (mask shr (15 - step)) and 1 == 1
    }
}
