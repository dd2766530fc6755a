/*
 * Bridges to native code: first use of the object loads the motivicmidi library, and each external
 * function runs there.
 */
package com.sytevio.motivicmidi

object NativeAudioEngine {
    init {
        System.loadLibrary("motivicmidi") // Loads libmotivicmidi.so
    }

    external fun initEngine(): Boolean

    external fun scheduleMidiBatch(eventData: IntArray)

    external fun pauseEngine()
    external fun resumeEngine()

    external fun noteOn(notes: IntArray, velocity: Int)

    external fun noteOff(notes: IntArray)

    external fun stopEngine()
}
