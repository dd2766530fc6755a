/*
 * Hosts the Compose UI around a shared MusicViewModel and ties the native audio engine to the
 * activity lifecycle. The engine is initialised in onCreate before content is set, resumed and
 * paused with onResume and onPause, and stopped in onDestroy.
 */
package com.sytevio.motivicmidi

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.sytevio.motivicmidi.ui.theme.MotivicMIDITheme

class MainActivity : ComponentActivity() {
    
    /**
     * Created lazily by the activity-ktx delegate and kept by the ViewModel store across
     * configuration changes.
     */
    private val viewModel: MusicViewModel by viewModels()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs before setContent, so the engine exists before MainScreen first composes.
        NativeAudioEngine.initEngine()

        setContent {
            MotivicMIDITheme {
                Surface(
                    modifier = Modifier.fillMaxSize()
                ) {
                    MainScreen(viewModel)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        NativeAudioEngine.resumeEngine()
    }

    override fun onPause() {
        super.onPause()
        NativeAudioEngine.pauseEngine()
    }

    override fun onDestroy() {
        super.onDestroy()
        NativeAudioEngine.stopEngine()
    }
}
