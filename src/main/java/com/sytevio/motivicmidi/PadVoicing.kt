/*
 * Lists pad voicing choices, root position through third inversion, with labels.
 */
package com.sytevio.motivicmidi

enum class PadVoicing(val displayName: String) {
    ROOT_POSITION("Root Position"),
    FIRST_INVERSION("1st Inversion"),
    SECOND_INVERSION("2nd Inversion"),
    THIRD_INVERSION("3rd Inversion")
}
