/*
 * Writes tick-stamped events as a format 0 Standard MIDI File and shares it from the app cache.
 * toStandardMidiFile fills the track in its own buffer first, because the MTrk chunk needs the
 * track length before the track bytes. shareMidi names the file from the key and scale and passes
 * it to ImageExporter.shareFile.
 */
package com.sytevio.motivicmidi

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File

object MidiFileExporter {

    /**
     * A Standard MIDI File of format 0: the header with the PPQN, then one track whose delta times
     * come from absoluteTick, closed by end-of-track. The events must be sorted by tick.
     */
    fun toStandardMidiFile(events: List<MidiTickEvent>, ppqn: Int = 480): ByteArray {
        val track = ByteArrayOutputStream()
        var lastTick = 0
        events.forEach { event ->
            writeVariableLength(track, event.absoluteTick - lastTick)
            lastTick = event.absoluteTick
            // Every event takes three bytes with its status repeated (no running status), so only
            // three-byte channel messages fit this format.
            track.write(event.status)
            track.write(event.note)
            track.write(event.velocity)
        }
        // End-of-track meta event FF 2F 00 at delta 0, as the format requires to close every
        // track.
        writeVariableLength(track, 0)
        track.write(byteArrayOf(0xFF.toByte(), 0x2F, 0x00))

        val file = ByteArrayOutputStream()
        DataOutputStream(file).apply {
            writeBytes("MThd")
            writeInt(6)
            writeShort(0) // format 0
            writeShort(1) // one track
            // writeShort keeps only the low 16 bits; the default 480 gives 1920 ticks per 4/4 bar.
            writeShort(ppqn)
            writeBytes("MTrk")
            writeInt(track.size())
            write(track.toByteArray())
        }
        return file.toByteArray()
    }

    // Seven bits a byte, most significant first; every byte but the last has its top bit set.
    private fun writeVariableLength(out: ByteArrayOutputStream, value: Int) {
        // The groups are stacked inside one Int with the most significant group in the lowest
        // byte, flagged 0x80, and the last group unflagged on top. 1440 = 11·128 + 32 becomes
        // buffer 0x208B and is written 0x8B 0x20. Zero is written as the single byte 00.
        var buffer = value and 0x7F
        var rest = value shr 7
        while (rest > 0) {
            buffer = (buffer shl 8) or 0x80 or (rest and 0x7F)
            rest = rest shr 7
        }
        while (true) {
            out.write(buffer and 0xFF)
            // The last byte is the only one without bit 7, so the loop stops after writing it.
            if (buffer and 0x80 == 0) break
            buffer = buffer shr 8
        }
    }

    /**
     * Writes the events to the cache's midi folder and offers the file like ImageExporter.shareBitmap
     * offers the picture. Any Exception is caught, as there.
     */
    fun shareMidi(context: Context, events: List<MidiTickEvent>, keyName: String, scaleName: String) {
        try {
            val folder = File(context.cacheDir, "midi")
            folder.mkdirs()
            // Spaces in the scale name become underscores, while keyName may hold ♯ or ♭. The same
            // key and scale write over the same file.
            val file = File(folder, "Motivic_MIDI_${keyName}_${scaleName.replace(" ", "_")}.mid")
            file.writeBytes(toStandardMidiFile(events))
            ImageExporter.shareFile(context, file, "audio/midi", "Four bars of $keyName $scaleName from Motivic MIDI 🎵", "Share MIDI")
        } catch (e: Exception) {
            // Failures are only printed: nothing is shared and the screen shows nothing.
            e.printStackTrace()
        }
    }
}
