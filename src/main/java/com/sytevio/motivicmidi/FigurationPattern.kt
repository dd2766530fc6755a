/*
 * Holds a named figuration as a list of integer voice masks.
 */
package com.sytevio.motivicmidi

data class FigurationPattern(
    val name: String,
    val voiceMasks: List<Int>
)
