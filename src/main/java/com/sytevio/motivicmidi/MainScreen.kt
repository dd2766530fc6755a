/*
 * Lays out one scrolling column straight from MusicViewModel state: four pads in rows of two, then
 * the piano and staff fed by what is playing now, then the controls. The controls write key,
 * scale, octave, allowed extensions, voicings, figurations and output switches back into the
 * model, and the composables read those properties directly, so a change redraws the screen. Pads
 * sound through playChord and stopChord. Share and Export MIDI build their output from the same
 * pad maps the pads display, read at the moment of the click.
 */
package com.sytevio.motivicmidi

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * The app's one screen: the four pads, the live piano and staff, then the controls for what the
 * pads play.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MainScreen(viewModel: MusicViewModel) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // The key spelled in itself. Every black-key root is a flat key, so 70 gives B♭. It is used
    // only in the exported file names and share texts.
    val keyName = EnharmonicSpeller.getSpelledName(viewModel.currentKey, viewModel.currentKey)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Pairs the degrees into rows. Four pads make a 2×2 grid; weight(1f) splits each row
        // evenly, and a row holding one pad fills the width.
        viewModel.activePadDegrees.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { degree -> Pad(viewModel, degree, Modifier.weight(1f)) }
            }
        }

        LivePianoVisualizer(viewModel.currentlyPlayingNotes)
        LiveStaffVisualizer(viewModel.currentlyPlayingPatterns, viewModel.currentKey)

        Heading("Key")
        // One chip per root 60..71, each labelled by getSpelledName(key, key). The five black
        // roots all show as flats (D♭ E♭ G♭ A♭ B♭), since all five are flat keys. A click stores
        // the MIDI root, for example 62 for D.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            (60..71).forEach { key ->
                Choice(EnharmonicSpeller.getSpelledName(key, key), viewModel.currentKey == key) {
                    viewModel.currentKey = key
                }
            }
        }

        Heading("Scale")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Choice compares scales with ==, so selection depends on currentScale being one of
            // the entries of ScaleLibrary.allScales or equal to one.
            ScaleLibrary.allScales.forEach { scale ->
                Choice(scale.name, viewModel.currentScale == scale) { viewModel.currentScale = scale }
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { viewModel.octaveOffset-- }) { Text("Octave −") }
            Text("Octave ${viewModel.octaveOffset}")
            Button(onClick = { viewModel.octaveOffset++ }) { Text("Octave +") }
        }

        // MainActivityTest expects this to send note-offs for a held pad and to draw new settings
        // only from the allowed lists, falling back to triads in root position as block chords
        // when the lists are empty.
        Button(onClick = { viewModel.regeneratePads() }) { Text("New Pads") }

        Heading("Extensions")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Only 3, 7 and 9 can be toggled here, and Pad shows 7 for a degree that has no entry
            // in padExtensions.
            listOf(3, 7, 9).forEach { Toggle(it.toString(), viewModel.allowedExtensions, it) }
        }
        Heading("Voicings")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            PadVoicing.entries.forEach { Toggle(it.displayName, viewModel.allowedVoicings, it) }
        }
        Heading("Figurations")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            PadFiguration.entries.forEach { Toggle(it.displayName, viewModel.allowedFigurations, it) }
        }

        // Both switches write straight to the model. MainActivityTest shows that clicking Local
        // Sound from the start stops all engine calls, and that clicking MIDI Out starts messages
        // to the peripheral.
        SwitchRow("Local Sound", viewModel.isLocalControlEnabled) { viewModel.isLocalControlEnabled = it }
        SwitchRow("MIDI Out", viewModel.isMidiOutEnabled) { viewModel.isMidiOutEnabled = it }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // LocalDensity can only be read during composition, so density is captured above and
            // the click handler uses that captured value when it renders the bitmap.
            Button(onClick = {
                val bitmap = ImageExporter.generateChordMatrixBitmap(density, viewModel.activePadDegrees, viewModel)
                ImageExporter.shareBitmap(context, bitmap, keyName, viewModel.currentScale.name)
            }) { Text("Share") }
            // The timeline goes in the order the exporter needs. MainActivityTest checks it
            // against the written file: note-ons in each of four 1920-tick bars.
            Button(onClick = {
                val events = SequenceGenerator.generate4BarExportTimeline(
                    viewModel.activePadDegrees, viewModel.padExtensions, viewModel.padVoicings,
                    viewModel.padFigurations, viewModel.currentScale, viewModel.currentKey, viewModel.octaveOffset
                )
                MidiFileExporter.shareMidi(context, events, keyName, viewModel.currentScale.name)
            }) { Text("Export MIDI") }
        }
    }
}

/**
 * Sounds its chord while held: playChord on press, stopChord on release.
 */
@Composable
private fun Pad(viewModel: MusicViewModel, degree: Int, modifier: Modifier) {
    // Only colours the pad. It is local to this composable, so it resets whenever the pad leaves
    // composition.
    var pressed by remember { mutableStateOf(false) }
    val extension = viewModel.padExtensions[degree] ?: 7
    // The name is worked out again on every recomposition from the current scale, degree and
    // extension, so a change of scale or key renames the pad without a press.
    val identity = ChordGenerator.createIdentity(viewModel.currentScale, degree, extension)

    Column(
        modifier = modifier
            .height(96.dp)
            .testTag("pad")
            .background(
                if (pressed) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.primary,
                RoundedCornerShape(12.dp)
            )
            .pointerInput(degree) {
                detectTapGestures(onPress = {
                    pressed = true
                    viewModel.playChord(degree)
                    // Also when New Pads replaces this degree while it is held.
                    try {
                        // Returns false when the gesture was cancelled instead of released. The
                        // result is ignored because both endings must stop the chord.
                        tryAwaitRelease()
                    } finally {
                        viewModel.stopChord(degree)
                        // The chord is stopped before the colour resets. Cancellation lands here
                        // too, so a pad replaced mid-press never stays lit or sounding.
                        pressed = false
                    }
                })
            }
            .padding(8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(ChordGenerator.getChordName(identity, viewModel.currentKey), style = MaterialTheme.typography.titleLarge)
        // Missing map entries are shown as root position and block, the same values regeneratePads
        // falls back to in MainActivityTest when nothing is allowed.
        Text((viewModel.padVoicings[degree] ?: PadVoicing.ROOT_POSITION).displayName, style = MaterialTheme.typography.bodySmall)
        Text((viewModel.padFigurations[degree] ?: PadFiguration.BLOCK).displayName, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun Heading(text: String) {
    Text(text, style = MaterialTheme.typography.titleSmall)
}

@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) })
}

/**
 * Switches value in or out of the allowed list.
 */
@Composable
private fun <T> Toggle(label: String, allowed: MutableList<T>, value: T) {
    // remove returns false when the value is absent, so a click adds a missing value and removes a
    // present one. If the list holds duplicates, remove drops only the first.
    Choice(label, value in allowed) { if (!allowed.remove(value)) allowed.add(value) }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(checked, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(label)
        Switch(checked = checked, onCheckedChange = null)
    }
}
