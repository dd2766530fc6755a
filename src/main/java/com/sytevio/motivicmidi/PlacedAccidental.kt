/*
 * Pairs a fixed vertical coordinate with a horizontal coordinate that can be changed after
 * construction.
 */
package com.sytevio.motivicmidi

data class PlacedAccidental(val y: Float, var x: Float)
