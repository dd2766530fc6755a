package com.sytevio.motivicmidi

import android.app.Application
import android.content.Context
import android.media.midi.MidiDevice
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiInputPort
import android.media.midi.MidiManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MusicViewModel(application: Application) : AndroidViewModel(application) {
    var currentKey by mutableStateOf(60)
    var currentScale by mutableStateOf<MusicalScale>(ScaleLibrary.IONIAN)

    val allowedExtensions = mutableStateListOf(3, 7, 9)
    val padExtensions = mutableStateMapOf<Int, Int>()

    val allowedVoicings = mutableStateListOf(
        PadVoicing.ROOT_POSITION, PadVoicing.FIRST_INVERSION,
        PadVoicing.SECOND_INVERSION, PadVoicing.THIRD_INVERSION
    )
    val padVoicings = mutableStateMapOf<Int, PadVoicing>()

    // Figurations available to the generator.
    val allowedFigurations = mutableStateListOf(
        PadFiguration.BLOCK, PadFiguration.ARP_UP, PadFiguration.ARP_DOWN,
        PadFiguration.ROLL_UP, PadFiguration.ROLL_DOWN
    )
    val padFigurations = mutableStateMapOf<Int, PadFiguration>()

    var activePadDegrees by mutableStateOf(listOf(1, 4, 5, 6))

    var octaveOffset by mutableStateOf(0)

    // Temporal pattern of (note, timing) pairs for every playing pad
    private val activePatternsByPad = mutableStateMapOf<Int, List<Pair<Int, Int>>>()

    // Flattened view of all playing patterns
    val currentlyPlayingPatterns: List<Pair<Int, Int>>
        get() = activePatternsByPad.values.flatten()

    /**
     * A note shared by several pads is listed once.
     */
    val currentlyPlayingNotes: List<Int>
        get() = activePatternsByPad.values.flatten().map { it.first }.distinct()

    var isMidiOutEnabled by mutableStateOf(false)
    var isLocalControlEnabled by mutableStateOf(true)

    private val midiManager = application.getSystemService(Context.MIDI_SERVICE) as MidiManager
    private var usbDevice: MidiDevice? = null
    private var usbInputPort: MidiInputPort? = null
    private var deviceCallback: MidiManager.DeviceCallback? = null

    // The MIDI sends of each pad still running, cancelled when the pad stops
    private val midiSendsByPad = mutableMapOf<Int, Job>()

    init {

        // Randomize pad extensions, voicings and figurations upon initialization
        activePadDegrees.forEach { degree ->
            padExtensions[degree] = if (allowedExtensions.isNotEmpty()) allowedExtensions.random() else 3
            padVoicings[degree] = if (allowedVoicings.isNotEmpty()) allowedVoicings.random() else PadVoicing.ROOT_POSITION
            padFigurations[degree] = if (allowedFigurations.isNotEmpty()) allowedFigurations.random() else PadFiguration.BLOCK
        }
        setupUsbMidiPeripheral()
    }

    private fun setupUsbMidiPeripheral() {
        // Device callbacks and open results run on the main thread, which is where usbDevice and
        // usbInputPort are assigned.
        val mainHandler = Handler(Looper.getMainLooper())

        midiManager.devices.forEach { device -> checkAndOpenUsbDevice(device, mainHandler) }

        midiManager.registerDeviceCallback(object : MidiManager.DeviceCallback() {
            override fun onDeviceAdded(device: MidiDeviceInfo) { checkAndOpenUsbDevice(device, mainHandler) }
            override fun onDeviceRemoved(device: MidiDeviceInfo) {
                // Only the device this class opened is closed. Its input port is closed before the
                // device.
                if (usbDevice?.info?.id == device.id) closeUsbDevice()
            }
        }.also { deviceCallback = it }, mainHandler)
    }

    override fun onCleared() {
        deviceCallback?.let { midiManager.unregisterDeviceCallback(it) }
        closeUsbDevice()
    }

    private fun closeUsbDevice() {
        usbInputPort?.close()
        usbInputPort = null
        usbDevice?.close()
        usbDevice = null
    }

    private fun checkAndOpenUsbDevice(info: MidiDeviceInfo, mainHandler: Handler) {
        val name = info.properties.getString(MidiDeviceInfo.PROPERTY_NAME) ?: ""
        // A device is picked only by its name. A missing name becomes empty and never matches.
        if (name.contains("USB Peripheral", ignoreCase = true) || name.contains("Android USB", ignoreCase = true)) {
            midiManager.openDevice(info, { device ->
                if (device != null) {
                    // A device opened before is closed first, so that it can still be released.
                    closeUsbDevice()
                    usbDevice = device
                    val inputPortInfo = info.ports.find { it.type == MidiDeviceInfo.PortInfo.TYPE_INPUT }
                    if (inputPortInfo != null) {
                        usbInputPort = device.openInputPort(inputPortInfo.portNumber)
                    }
                }
            }, mainHandler)
        }
    }

    fun playChord(degree: Int) {
        // A pad without an entry falls back to extension 7, root position and block.
        val extension = padExtensions[degree] ?: 7
        val requestedVoicing = padVoicings[degree] ?: PadVoicing.ROOT_POSITION
        val figuration = padFigurations[degree] ?: PadFiguration.BLOCK

        // 1. Build the chord identity and its notes
        val abstractChord = ChordGenerator.createIdentity(currentScale, degree, extension)
        val rawNotes = ChordGenerator.realize(abstractChord)
        val coreNotes = ChordGenerator.applyOmissionRules(rawNotes, extension)

        // Transpose to the chord root, the current key and the octave offset
        val rootOffset = abstractChord.rootMidi - 60
        // With root 67, key 62 and octave offset -1, every interval is raised by 7 + 62 - 12 = 57.
        val transposedNotes = coreNotes.map { it + rootOffset + currentKey + octaveOffset * 12 }

        // 2. Voice leading, restarted when nothing else is sounding
        if (currentlyPlayingNotes.isEmpty()) {
            VoiceLeader.reset()
        }
        val voicedNotes = VoiceLeader.getOptimalVoicing(transposedNotes, requestedVoicing, 60 + octaveOffset * 12..84 + octaveOffset * 12).toMutableList()
        // Notes go from lowest to highest before the figuration patterns are built.
        voicedNotes.sort()
        val optimizedInversion = voicedNotes.toIntArray()

        // 3. Build the temporal pattern
        val temporalPattern = SequenceGenerator.buildTemporalPattern(optimizedInversion, figuration)
        activePatternsByPad[degree] = temporalPattern

        // Assemble the timed event buffer for non-Block figurations only
        val livePadBuffer: IntArray? = if (figuration != PadFiguration.BLOCK) {
            SequenceGenerator.generateLivePadSequence(optimizedInversion, figuration)
        } else null

        // Dispatch to the native audio engine
        if (isLocalControlEnabled) {
            if (livePadBuffer == null) {
                NativeAudioEngine.noteOn(optimizedInversion, 100)
            } else {
                NativeAudioEngine.scheduleMidiBatch(livePadBuffer)
            }
        }

        // 4. Send to external MIDI output
        if (isMidiOutEnabled) {
            // Default keeps the delays off the main thread, and viewModelScope cancels pending
            // sends when the model is cleared.
            midiSendsByPad[degree] = viewModelScope.launch(Dispatchers.Default) {
                if (livePadBuffer == null) {
                    // Block: send all note-ons at once
                    optimizedInversion.forEach { note -> transmitMidi(0x90, note, 100) }
                    return@launch
                }

                // Each event is packed as [time, status, data1, data2]; replay them with delays.
                var prevMirrorMs = 0L

                // Each event takes four slots, so index always points at an event's time slot.
                for (index in livePadBuffer.indices step 4) {
                    // Event time is in samples at 48 kHz; convert to ms.
                    val targetMirrorMs = (livePadBuffer[index] / 48000.0 * 1000.0).toLong()
                    // Delays are relative to the previous event. Events at the same time get a
                    // zero wait and are sent back to back.
                    val waitMirrorMs = targetMirrorMs - prevMirrorMs
                    if (waitMirrorMs > 0) {
                        delay(waitMirrorMs)
                    }
                    prevMirrorMs = targetMirrorMs

                    // Send the 3-byte MIDI message
                    transmitMidi(
                        statusByte = livePadBuffer[index + 1],
                        noteByte = livePadBuffer[index + 2],
                        velocityByte = livePadBuffer[index + 3]
                    )
                }
            }
        }
    }

    fun stopChord(degree: Int) {
        // Stopping a pad that is not playing does nothing. The notes come from the stored pattern,
        // so the notes that were started are the ones stopped, even if the settings changed since.
        val pattern = activePatternsByPad[degree] ?: return
        val notesToStop = pattern.map { it.first }.toIntArray()

        if (isLocalControlEnabled) {
            NativeAudioEngine.noteOff(notesToStop)
        }

        // Note-ons still pending are cancelled, and the note-offs wait for a send in progress.
        val pendingSends = midiSendsByPad.remove(degree)?.apply { cancel() }
        if (isMidiOutEnabled) {
            // All note-offs are sent together from one coroutine
            viewModelScope.launch(Dispatchers.Default) {
                pendingSends?.join()
                notesToStop.forEach { note -> transmitMidi(0x80, note, 0) }
            }
        }
        // The pattern is removed only after the note-offs are dispatched. The coroutine works on
        // its own notesToStop array.
        activePatternsByPad.remove(degree)
    }

    // Sends one 3-byte MIDI message to the USB input port, if one is open.
    internal fun transmitMidi(statusByte: Int, noteByte: Int, velocityByte: Int) {
        // Without an open port, the message is dropped.
        val port = usbInputPort ?: return
        val payload = byteArrayOf(statusByte.toByte(), noteByte.toByte(), velocityByte.toByte())
        try {
            // The current time is used as the timestamp, so the message is sent at once.
            port.send(payload, 0, payload.size, System.nanoTime())
        } catch (e: Exception) {
            Log.e("MotivicMIDI", "Failed to send MIDI packet", e)
        }
    }

    fun regeneratePads() {
        // The old degrees must be stopped before they are replaced, because stopChord looks
        // patterns up by degree.
        activePadDegrees.forEach { stopChord(it) }
        // This picks four distinct degrees from 1 to 7 and keeps them in ascending order.
        activePadDegrees = (1..7).shuffled().take(4).sorted()

        padExtensions.clear()
        padVoicings.clear()
        padFigurations.clear()

        activePadDegrees.forEach { degree ->
            padExtensions[degree] = if (allowedExtensions.isNotEmpty()) allowedExtensions.random() else 3
            padVoicings[degree] = if (allowedVoicings.isNotEmpty()) allowedVoicings.random() else PadVoicing.ROOT_POSITION
            padFigurations[degree] = if (allowedFigurations.isNotEmpty()) allowedFigurations.random() else PadFiguration.BLOCK
        }
    }
}
