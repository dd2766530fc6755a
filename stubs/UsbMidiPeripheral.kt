/*
 * Stand-in for the Android MIDI service and a USB MIDI peripheral, which Robolectric lacks (a host
 * service and a device, not rebuilt here). It registers a MIDI service with Robolectric's
 * ShadowServiceManager, so that the app's own MidiManager, MidiDevice and MidiInputPort run
 * unchanged, and presents one device named "USB Peripheral" with one input port. What the app
 * sends through that port is decoded from the bytes that arrive: one line per MIDI message on
 * System.out, also kept in [UsbMidiPeripheral.received].
 */
package com.sytevio.motivicmidi.stubs

import android.content.Context
import android.media.midi.IMidiDeviceListener
import android.media.midi.IMidiDeviceOpenCallback
import android.media.midi.IMidiDeviceServer
import android.media.midi.IMidiManager
import android.media.midi.MidiDeviceInfo
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import org.junit.rules.ExternalResource
import org.junit.rules.TestRule
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

object UsbMidiPeripheral {
    /**
     * sentMs is the packet's timestamp, the time the app gave to send; both times count from the
     * port's opening.
     */
    data class Message(val status: Int, val note: Int, val velocity: Int, val sentMs: Long, val arrivalMs: Long)

    val received = CopyOnWriteArrayList<Message>()

    val info = MidiDeviceInfo(
        MidiDeviceInfo.TYPE_USB, 1, 1, 0, arrayOf("MIDI In"), arrayOf(),
        Bundle().apply { putString(MidiDeviceInfo.PROPERTY_NAME, "USB Peripheral") },
        false, MidiDeviceInfo.PROTOCOL_UNKNOWN
    )

    private var connected = false
    val listeners = CopyOnWriteArrayList<IMidiDeviceListener>()
    val openPorts = ConcurrentHashMap<IBinder, FileOutputStream>()

    /**
     * Registers the MIDI service, with the device plugged in or not. It must run before the app
     * first asks for the service, so a rule that runs before the activity starts.
     */
    fun rule(connected: Boolean = true): TestRule = object : ExternalResource() {
        override fun before() {
            received.clear()
            listeners.clear()
            openPorts.clear()
            this@UsbMidiPeripheral.connected = connected
            ShadowServiceManager.addBinderService(
                Context.MIDI_SERVICE, IMidiManager::class.java,
                ReflectionHelpers.createDelegatingProxy(IMidiManager::class.java, Service)
            )
        }
    }

    fun plugIn() {
        connected = true
        listeners.forEach { it.onDeviceAdded(info) }
    }

    fun unplug() {
        connected = false
        openPorts.clear()
        listeners.forEach { it.onDeviceRemoved(info) }
    }

    /**
     * The calls that MidiManager makes of the service; Robolectric's delegating proxy matches them
     * to IMidiManager's by name.
     */
    object Service {
        fun getDevices(): Array<MidiDeviceInfo> = if (connected) arrayOf(info) else arrayOf()

        fun registerListener(token: IBinder, listener: IMidiDeviceListener) {
            listeners += listener
        }

        fun unregisterListener(token: IBinder, listener: IMidiDeviceListener) {
            listeners -= listener
        }

        fun openDevice(token: IBinder, device: MidiDeviceInfo, callback: IMidiDeviceOpenCallback) {
            val server = if (connected && device == info) {
                ReflectionHelpers.createDelegatingProxy(IMidiDeviceServer::class.java, Device)
            } else null
            callback.onDeviceOpened(server, Binder())
        }
    }

    /**
     * The device's side of MidiDevice and MidiInputPort.
     */
    object Device {
        private val binder = Binder()

        fun asBinder(): IBinder = binder

        /**
         * Robolectric has no socket pair to hand on, so the port is a file that the reader follows.
         * The stream is kept while the port is open, so that it doesn't close the app's side.
         */
        fun openInputPort(token: IBinder, portNumber: Int): FileDescriptor {
            // The port number is ignored here, so any number, and a port already open, gets a new
            // file and reader. Android's MIDI device server returns null for a port number outside
            // its input port count, or for a port already open.
            val file = File.createTempFile("usb-midi", ".in").apply { deleteOnExit() }
            val output = FileOutputStream(file)
            openPorts[token] = output
            thread(isDaemon = true) { receive(token, FileInputStream(file)) }
            return output.fd
        }

        fun closePort(token: IBinder) {
            openPorts.remove(token)
        }
    }

    /**
     * MidiInputPort writes each message as a packet: type 1, the message's bytes, then an 8-byte
     * timestamp. The reader waits at the file's end for more until the port is closed.
     */
    private fun receive(token: IBinder, input: FileInputStream) {
        val start = System.nanoTime()
        fun next(): Int {
            while (true) {
                val byte = input.read()
                if (byte >= 0) return byte
                if (!openPorts.containsKey(token)) throw InterruptedException()
                Thread.sleep(1)
            }
        }
        try {
            while (true) {
                if (next() != 1) continue
                val status = next()
                // Program change and channel pressure carry one data byte, other channel messages two.
                val data = IntArray(if (status and 0xF0 == 0xC0 || status and 0xF0 == 0xD0) 1 else 2) { next() }
                // The timestamp is little-endian nanoseconds.
                val timestamp = (0 until 8).fold(0L) { value, i -> value or (next().toLong() shl (8 * i)) }
                val message = Message(status, data[0], data.getOrElse(1) { 0 },
                    (timestamp - start) / 1_000_000, (System.nanoTime() - start) / 1_000_000)
                received += message
                println("midi: USB Peripheral received status 0x%02X note %d velocity %d, sent at %d ms, arrived at %d ms".format(
                    message.status, message.note, message.velocity, message.sentMs, message.arrivalMs))
            }
        } catch (e: InterruptedException) {
            input.close()
        }
    }
}
