/*
 * Lists the pad figuration choices, each paired with a display label.
 */
package com.sytevio.motivicmidi

enum class PadFiguration(val displayName: String) {
    BLOCK("Block Chord"),
    ROLL_UP("Roll (Up)"),
    ROLL_DOWN("Roll (Down)"),
    ARP_UP("Arpeggio (Up)"),
    ARP_DOWN("Arpeggio (Down)")
}
