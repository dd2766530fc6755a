/*
 * Drives MainActivity under Robolectric with the Compose test rule. It checks what the screen
 * shows, which engine calls are printed and what the USB MIDI peripheral receives. The rules run
 * in order: the peripheral rule, then OutputLog takes over System.out, then the activity starts,
 * so engine lines from the launch are already captured. Most tests pin a pad to Cmaj7 with
 * firstPadSeventh, hold it with its own pointer and compare the last engine line, or the received
 * messages, with exact note lists.
 */
package com.sytevio.motivicmidi

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.sytevio.motivicmidi.stubs.UsbMidiPeripheral
import com.sytevio.motivicmidi.ui.theme.BlackKeyHighlight
import com.sytevio.motivicmidi.ui.theme.WhiteKeyHighlight
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.DataInputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0)
    val midi = UsbMidiPeripheral.rule()

    @get:Rule(order = 1)
    val log = OutputLog()

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use asks the activity's ViewModelProvider again for the MusicViewModel in
     * that activity's store.
     */
    private val viewModel get() = ViewModelProvider(compose.activity)[MusicViewModel::class.java]
    private val pads get() = compose.onAllNodesWithTag("pad")

    // The first pad (degree 1), or the given one, plays its seventh chord in root position; in C
    // the first is Cmaj7, and as the first chord it is centred on 72: 72 76 79 83.
    private fun firstPadSeventh(figuration: PadFiguration = PadFiguration.BLOCK, degree: Int = 1) {
        viewModel.padExtensions[degree] = 7
        viewModel.padVoicings[degree] = PadVoicing.ROOT_POSITION
        viewModel.padFigurations[degree] = figuration
        // Lets the pads recompose with the new settings before a test reads their names or presses
        // them.
        compose.waitForIdle()
    }

    // A pad is held with its own pointer, so that clicks can go on while it is held.
    private fun press() = pads[0].performTouchInput { down(1, center) }.also { compose.waitForIdle() }

    /**
     * Lifts pointer 1 from the first pad, ending the press that press() began.
     */
    private fun release() = pads[0].performTouchInput { up(1) }.also { compose.waitForIdle() }

    private fun click(text: String) {
        // hasClickAction picks out the control rather than a plain text, for example the Octave −
        // button rather than "Octave 0". onNode fails if no node or more than one node matches.
        compose.onNode(hasText(text) and hasClickAction()).performClick()
        compose.waitForIdle()
    }

    private fun awaitMidi(count: Int): List<UsbMidiPeripheral.Message> {
        // Polls every 5 ms for up to three seconds. It then returns whatever has arrived, even if
        // short, so the assertion that follows reports the shortfall.
        val end = System.currentTimeMillis() + 3000
        while (UsbMidiPeripheral.received.size < count && System.currentTimeMillis() < end) Thread.sleep(5)
        return UsbMidiPeripheral.received.toList()
    }

    @Test
    fun startShowsFourPadsAndRunsTheEngineWithTheActivity() {
        assertEquals(4, pads.fetchSemanticsNodes().size)
        // From RESUMED, going to STARTED pauses, RESUMED resumes, and DESTROYED pauses and then
        // stops. Together with the launch's initEngine and resumeEngine, that makes the six
        // entries expected.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        assertEquals(
            listOf("initEngine", "resumeEngine", "pauseEngine", "resumeEngine", "pauseEngine", "stopEngine"),
            log.engine()
        )
        // The finished screen's model lets go of the MIDI device.
        assertTrue(UsbMidiPeripheral.openPorts.isEmpty() && UsbMidiPeripheral.listeners.isEmpty())
    }

    @Test
    fun padNamesItsChordAndPlaysItWhileHeld() {
        firstPadSeventh()
        compose.onNodeWithText("Cmaj7").assertExists()
        press()
        assertEquals(listOf(72, 76, 79, 83), viewModel.currentlyPlayingNotes)
        assertEquals("noteOn velocity 100 notes 72 76 79 83", log.engine().last())
        release()
        assertEquals("noteOff notes 72 76 79 83", log.engine().last())
        assertTrue(viewModel.currentlyPlayingNotes.isEmpty())

        firstPadSeventh(PadFiguration.ARP_DOWN)
        press()
        // Status 144 is note-on. The arpeggio runs from the top note down, and its step of 5760 is
        // four times the 1440 roll step in MusicTheoryTest. The MIDI-out gaps checked later, from
        // 118 ms for arpeggios and from 28 ms for rolls, keep the same ratio.
        assertEquals("scheduleMidiBatch time/status/note/velocity 0/144/83/100 5760/144/79/100 11520/144/76/100 17280/144/72/100", log.engine().last())
        // A second pad held with it is voiced near the first, not octaves below.
        pads[1].performTouchInput { down(2, center) }
        compose.waitForIdle()
        assertTrue(viewModel.currentlyPlayingNotes.all { it in 60..96 })
    }

    @Test
    fun heldNotesLightThePianoAndTheStaff() {
        firstPadSeventh()
        // The bottom edge of the fourth pad, the last in the grid, is where the piano begins.
        val top = pads[3].fetchSemanticsNode().boundsInRoot.bottom.toInt()
        // Pixels of the highlight colours in the piano's band and in the staff's band below the pads.
        fun highlighted(): List<Int> {
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val colours = setOf(WhiteKeyHighlight.toArgb(), BlackKeyHighlight.toArgb())
            // Two bands of rows below the pads, top to top + 78 for the piano and top + 80 to top
            // + 230 for the staff. Each band counts pixels in either highlight colour.
            return listOf(top..top + 78, top + 80..top + 230).map { rows ->
                rows.sumOf { y -> (0 until bitmap.width).count { x -> bitmap.getPixel(x, y) in colours } }
            }
        }
        // With nothing held, neither band has a highlighted pixel.
        assertEquals(listOf(0, 0), highlighted())
        press()
        assertTrue(highlighted().all { it > 0 })
    }

    @Test
    fun keyMovesNamesAndSound() {
        firstPadSeventh()
        click("D")
        compose.onNodeWithText("Dmaj7").assertExists()
        press()
        // Key D is root 62, so the chord sounds from 62 rather than from the 72 of the C tests.
        assertEquals("noteOn velocity 100 notes 62 66 69 73", log.engine().last())
    }

    @Test
    fun scaleRebuildsTheChords() {
        firstPadSeventh()
        click("Dorian")
        compose.onNodeWithText("Cm7").assertExists()
        press()
        // Dorian flattens the third and seventh of degree 1: 75 and 82 in place of 76 and 83.
        assertEquals("noteOn velocity 100 notes 72 75 79 82", log.engine().last())
    }

    @Test
    fun octaveLowersTheSameChordByTwelve() {
        firstPadSeventh()
        // The first press fixes the register at 72. After Octave −, the same chord sounds exactly
        // twelve lower.
        press()
        release()
        click("Octave −")
        press()
        assertEquals("noteOn velocity 100 notes 60 64 67 71", log.engine().last())
    }

    @Test
    fun newPadsStopThePlayingOnesAndDrawOnlyFromWhatIsAllowed() {
        firstPadSeventh()
        press()
        // Each click switches one value off. The assertions below show that only 9, 3rd Inversion
        // and Arpeggio (Down) are left.
        listOf("3", "7", "Root Position", "1st Inversion", "2nd Inversion",
            "Block Chord", "Roll (Up)", "Roll (Down)", "Arpeggio (Up)").forEach { click(it) }
        click("New Pads")
        // The pad held since the first press is stopped by New Pads itself, without a release.
        assertEquals("noteOff notes 72 76 79 83", log.engine().last())
        val degrees = viewModel.activePadDegrees
        assertEquals(4, degrees.distinct().size)
        assertTrue(degrees.all { it in 1..7 })
        // degrees.map { 9 } builds a list of 9s as long as degrees, so the whole maps are compared
        // at once.
        assertEquals(degrees.map { 9 }, degrees.map { viewModel.padExtensions[it] })
        assertEquals(degrees.map { PadVoicing.THIRD_INVERSION }, degrees.map { viewModel.padVoicings[it] })
        assertEquals(degrees.map { PadFiguration.ARP_DOWN }, degrees.map { viewModel.padFigurations[it] })

        // Nothing allowed falls back to triads in root position, as block chords.
        listOf("9", "3rd Inversion", "Arpeggio (Down)").forEach { click(it) }
        click("New Pads")
        viewModel.activePadDegrees.forEach {
            assertEquals(3, viewModel.padExtensions[it])
            assertEquals(PadVoicing.ROOT_POSITION, viewModel.padVoicings[it])
            assertEquals(PadFiguration.BLOCK, viewModel.padFigurations[it])
        }
    }

    @Test
    fun localSoundOffLeavesTheEngineAlone() {
        click("Local Sound")
        // Drops the lines printed before the switch, so only the press and release are checked.
        log.clear()
        press()
        release()
        assertEquals(emptyList<String>(), log.engine())
    }

    @Test
    fun midiOutSendsNoteOnsOnPressAndNoteOffsOnRelease() {
        click("MIDI Out")
        firstPadSeventh()
        press()
        // 0x90 is note-on on channel 1. The release sends 0x80 note-offs with velocity 0 for the
        // same four notes.
        assertEquals(listOf(72, 76, 79, 83).map { Triple(0x90, it, 100) }, awaitMidi(4).map { Triple(it.status, it.note, it.velocity) })
        release()
        assertEquals(listOf(72, 76, 79, 83).map { Triple(0x80, it, 0) }, awaitMidi(8).drop(4).map { Triple(it.status, it.note, it.velocity) })
    }

    @Test
    fun midiOutTimesArpeggiosAndRolls() {
        click("MIDI Out")
        firstPadSeventh(PadFiguration.ARP_UP)
        press()
        val arpeggio = awaitMidi(4)
        release()
        assertEquals(listOf(72, 76, 79, 83), arpeggio.map { it.note })
        // sentMs gaps between successive notes of the arpeggio must lie between 118 and 300 ms.
        assertTrue(arpeggio.zipWithNext { a, b -> b.sentMs - a.sentMs }.all { it in 118..300 })

        firstPadSeventh(PadFiguration.ROLL_UP)
        // Waits for the arpeggio's four note-offs before clearing, so stray messages do not enter
        // the roll's count.
        awaitMidi(8)
        UsbMidiPeripheral.received.clear()
        press()
        assertTrue(awaitMidi(4).zipWithNext { a, b -> b.sentMs - a.sentMs }.all { it in 28..100 })

        // A quick tap stops the rest of the arpeggio: no note sounds on after the note-offs.
        release()
        firstPadSeventh(PadFiguration.ARP_UP)
        awaitMidi(8)
        UsbMidiPeripheral.received.clear()
        press()
        release()
        // A quick press and release, then 500 ms, longer than the four 120-step arpeggio notes
        // take. Each note's last message must be its note-off.
        Thread.sleep(500)
        assertTrue(UsbMidiPeripheral.received.groupBy { it.note }.values.all { it.last().status == 0x80 })
    }

    @Test
    fun midiGoesOnlyWithMidiOutOnToAPluggedInDevice() {
        press()
        release()
        click("MIDI Out")
        UsbMidiPeripheral.unplug()
        compose.waitForIdle()
        press()
        release()
        // Gives a stray send time to arrive. Neither the press with MIDI Out off nor the one after
        // unplugging may deliver anything.
        Thread.sleep(300)
        assertEquals(0, UsbMidiPeripheral.received.size)

        UsbMidiPeripheral.plugIn()
        compose.waitForIdle()
        press()
        assertTrue(awaitMidi(1).isNotEmpty())
    }

    private fun sharedUri(): Uri {
        // Each call takes the next started activity, so the two calls get Share's chooser and then
        // Export MIDI's, in order.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        return send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    }

    // One test for both, as FileProvider keeps the cache folder of its first call for the JVM.
    @Test
    fun shareOffersTheChordPictureAndExportMidiFourBars() {
        // Pins all four pads, so the picture and the export both cover every pad.
        viewModel.activePadDegrees.forEach { firstPadSeventh(degree = it) }
        click("Share")
        val png = File(compose.activity.cacheDir, "images").listFiles()!!.single()
        val picture = BitmapFactory.decodeFile(png.path)
        // The exported picture is always checked at 1600 by 800 pixels, whatever the screen
        // density.
        assertEquals(1600 to 800, picture.width to picture.height)
        assertEquals("content://com.sytevio.motivicmidi.fileprovider/images/${png.name}", sharedUri().toString())

        click("Export MIDI")
        val mid = File(compose.activity.cacheDir, "midi").listFiles()!!.single()
        val expected = SequenceGenerator.generate4BarExportTimeline(
            viewModel.activePadDegrees, viewModel.padExtensions, viewModel.padVoicings,
            viewModel.padFigurations, viewModel.currentScale, viewModel.currentKey, viewModel.octaveOffset
        )
        DataInputStream(mid.inputStream()).use { input ->
            fun text() = String(ByteArray(4).also { input.readFully(it) })
            fun variableLength(): Int {
                var value = 0
                // Reads seven bits a byte until a byte without bit 7, the reverse of
                // writeVariableLength.
                do { val byte = input.readUnsignedByte(); value = (value shl 7) or (byte and 0x7F) } while (byte and 0x80 != 0)
                return value
            }
            assertEquals(listOf("MThd", 6, 0, 1, 480, "MTrk"),
                listOf(text(), input.readInt(), input.readShort().toInt(), input.readShort().toInt(), input.readShort().toInt(), text()))
            // The track length is skipped; the event count comes from the expected list.
            input.readInt()
            var tick = 0
            // Reads exactly as many events as expected. An extra or missing event shows up in the
            // comparison or in the end-of-track check after it.
            val events = expected.map {
                tick += variableLength()
                MidiTickEvent(tick, input.readUnsignedByte(), input.readUnsignedByte(), input.readUnsignedByte())
            }
            assertEquals(expected, events)
            assertEquals(listOf(0, 0xFF, 0x2F, 0), List(4) { input.readUnsignedByte() })
        }
        // Rounds each note-on down to its bar start (tick 2000 gives 1920); 1920 is four beats of
        // 480 ticks. There must be note-ons in all four bars.
        assertEquals((0..3).map { it * 1920 }, expected.filter { it.status == 144 }.map { it.absoluteTick / 1920 * 1920 }.distinct())
        // Cmaj7 Fmaj7 G7 Am7, each bar led from the one before in the same register.
        assertEquals(listOf(72, 76, 79, 83, 77, 81, 84, 88, 79, 83, 86, 89, 81, 84, 88, 91), expected.filter { it.status == 144 }.map { it.note })
        assertEquals("content://com.sytevio.motivicmidi.fileprovider/midi/${mid.name}", sharedUri().toString())
    }
}
