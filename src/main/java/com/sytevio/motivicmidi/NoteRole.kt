/*
 * Two-value tag giving each realized note its role.
 */
package com.sytevio.motivicmidi

internal enum class NoteRole { CORE, TENSION }
