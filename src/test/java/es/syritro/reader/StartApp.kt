/*
 * Starts MainActivity under Robolectric with native graphics, beside a local server that serves
 * src/test/resources/kavita for one user. It then draws the window's decor view into a bitmap and
 * writes it as a PNG to target/start-screen.png. The rule launches the activity before start()
 * runs, so the server starts after the first screen exists.
 */
package es.syritro.reader

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import es.syritro.reader.stubs.KavitaStandIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The README's start command: MainActivity under Robolectric, beside the Kavita stand-in; the screen goes to target/start-screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val server = KavitaStandIn(File("src/test/resources/kavita"), mapOf("lector" to "secreto"))
        println("Kavita stand-in at ${server.start()} (user lector, password secreto)")
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        // The bitmap takes the decor view's measured size, in ARGB_8888.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Drawing runs on the UI thread; NATIVE graphics mode makes the canvas produce real
        // pixels.
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to target/start-screen.png")
        // Stops the server once the screen is saved.
        server.stop()
    }
}
