/*
 * Turns the boolean extras "update" and "personal" from the launching intent and any later intent
 * into Compose state. It then builds the UI: a colour scheme picked by display mode, composition
 * locals for the mode, the preferences and an optional e-ink refresher, and App with both flags.
 * App's callback clears the flags.
 */
package es.syritro.reader

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/** Starts the app: App on the shared Repository, in the chosen display mode. */
class MainActivity : ComponentActivity() {
    /**
     * Compose state, so a change made in onNewIntent recomposes App with the new value.
     */
    private var updateRequested by mutableStateOf(false)
    private var personalRequested by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent so the first composition already sees the launch request.
        requests(intent)
        val preferences = DisplayPreferences(this)
        setContent {
            val mode = preferences.mode.value
            // MONO gets black primary with white onPrimary, surface and background; other modes
            // keep the default light scheme.
            val colors = if (mode == DisplayMode.MONO) lightColorScheme(Color.Black, Color.White, surface = Color.White, background = Color.White) else lightColorScheme()
            MaterialTheme(colors) {
                CompositionLocalProvider(
                    LocalDisplayMode provides mode,
                    LocalDisplayPreferences provides preferences,
                    LocalEinkRefresh provides if (mode.eink) EinkRefresh(window.decorView, mode) else null,
                ) {
                    // The callback resets both flags to false.
                    App(repository(this), updateRequested, personalRequested) {
                        updateRequested = false
                        personalRequested = false
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        requests(intent)
    }

    private fun requests(intent: Intent?) {
        // A null intent or missing extra counts as false, and each new intent overwrites both
        // flags.
        updateRequested = intent?.getBooleanExtra("update", false) == true
        personalRequested = intent?.getBooleanExtra("personal", false) == true
    }
}
