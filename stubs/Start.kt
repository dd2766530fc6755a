/*
 * The start: the host's part, not a test. Opens MainActivity under Robolectric with the stand-ins
 * of stubs/ (the MIDI peripheral plugged in), clicks in order the controls whose texts -Dclicks
 * names (comma-separated; "pad:1" to "pad:4" name the pads, which are pressed and released;
 * "hold:" before a text presses without releasing), then prints the screen's text, writes a
 * screenshot to target/screenshot.png and copies the app's cache folder, where Share and Export
 * MIDI write, to target/cache.
 */
package com.sytevio.motivicmidi.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import com.sytevio.motivicmidi.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "+xhdpi")
class Start {
    @get:Rule(order = 0)
    val midi = UsbMidiPeripheral.rule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        System.getProperty("clicks", "").split(",").filter { it.isNotBlank() }.forEach { click ->
            val text = click.trim().removePrefix("hold:")
            // Pads change their chords every start, so "pad:N" names the Nth pad. A control that
            // takes clicks comes before a plain text of the same words.
            val clickable = compose.onAllNodes(hasText(text) and hasClickAction())
            val node = when {
                text.startsWith("pad:") -> compose.onAllNodesWithTag("pad")[text.removePrefix("pad:").toInt() - 1]
                clickable.fetchSemanticsNodes().isNotEmpty() -> clickable.onFirst()
                else -> compose.onAllNodes(hasText(text)).onFirst()
            }
            println("start: ${if (click.trim().startsWith("hold:")) "holding" else "clicking"} $text")
            node.performScrollTo()
            if (click.trim().startsWith("hold:")) node.performTouchInput { down(1, center) } else node.performClick()
            compose.waitForIdle()
            // Rolls and arpeggios reach MIDI out over several hundred milliseconds.
            Thread.sleep(1000)
        }
        compose.waitForIdle()

        println("start: the screen shows")
        printTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())

        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("start: screenshot ${file.absolutePath}")
        // What Share and Export MIDI wrote, kept after Robolectric removes the app's folders.
        compose.activity.cacheDir.copyRecursively(File("target/cache"), overwrite = true)
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  $it") }
        node.children.forEach { printTexts(it) }
    }
}
