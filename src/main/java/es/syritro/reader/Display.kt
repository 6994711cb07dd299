/*
 * Picks how the interface draws itself, for a normal screen or an e-ink one, and wraps Material
 * components so each one follows that choice. DisplayPreferences keeps the chosen DisplayMode in
 * shared preferences and in a Compose state. The wrappers read the current mode from
 * LocalDisplayMode. On e-ink they drop motion such as fling, cross-fade and spinners, and in MONO
 * buttons are drawn black on white. EinkRefresh counts redraw requests for a diagnostic line, and
 * DisplaySettings writes the user's choice back through DisplayPreferences.choose.
 */
package es.syritro.reader

import android.content.Context
import android.os.Build
import android.view.View
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.request.ImageRequest

/** How the screen shows things: a normal screen, or e-ink in black and white or in colour. */
enum class DisplayMode(val eink: Boolean) { NORMAL(false), MONO(true), EINK_COLOR(true) }

/** The chosen display mode, kept on the phone; an Onyx/Boox device starts in e-ink. */
class DisplayPreferences(context: Context) {
    /**
     * Stored under the "mode" key in a private preferences file named "display". The value is an
     * enum constant's name.
     */
    private val prefs = context.getSharedPreferences("display", Context.MODE_PRIVATE)
    /**
     * Starts from the stored name if there is one. Otherwise it is MONO when EinkPolicy.isOnyx
     * accepts the manufacturer and brand, and NORMAL if not. A stored string that matches no
     * constant makes valueOf throw IllegalArgumentException.
     */
    val mode = mutableStateOf(
        prefs.getString("mode", null)?.let(DisplayMode::valueOf)
            ?: if (EinkPolicy.isOnyx(Build.MANUFACTURER, Build.BRAND)) DisplayMode.MONO else DisplayMode.NORMAL,
    )

    /**
     * Persists with apply, which writes in the background, and then sets the state, so any
     * composable reading mode recomposes at once.
     */
    fun choose(choice: DisplayMode) {
        prefs.edit().putString("mode", choice.name).apply()
        mode.value = choice
    }
}

/** Asks an e-ink screen to redraw once the content settles; a plain redraw of the window here. */
class EinkRefresh(private val view: View, private val mode: DisplayMode) {
    /**
     * Number of settle calls since this object was created. Only diagnostic reads it.
     */
    private var settles = 0

    /**
     * Each call counts one settle and invalidates the view, which redraws on the next frame.
     */
    fun settle() {
        settles++
        view.invalidate()
    }

    /**
     * Gives a single line such as "e-ink: MONO, <manufacturer>/<brand>, refrescos: 3".
     */
    fun diagnostic(): String = "e-ink: ${mode.name}, ${Build.MANUFACTURER}/${Build.BRAND}, refrescos: $settles"
}

/** Opens the updates dialog; App provides it. */
val LocalOpenUpdates = compositionLocalOf<() -> Unit> { {} }

/**
 * Returning the whole initial velocity reports that none was consumed, and no scrolling happens,
 * so a fling ends the moment the finger lifts.
 */
private object NoFling : FlingBehavior {
    override suspend fun ScrollScope.performFling(initialVelocity: Float): Float = initialVelocity
}

/** Scrolls stop where the finger leaves them on e-ink. */
@Composable
fun displayFling(): FlingBehavior = if (LocalDisplayMode.current.eink) NoFling else ScrollableDefaults.flingBehavior()

@Composable
fun DisplayButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) {
    // Only MONO changes the colours. EINK_COLOR and NORMAL keep the theme's default button
    // colours.
    val mono = LocalDisplayMode.current == DisplayMode.MONO
    Button(onClick, modifier, enabled, colors = if (mono) ButtonDefaults.buttonColors(Color.Black, Color.White) else ButtonDefaults.buttonColors(), content = content)
}

/**
 * Passes straight through to TextButton in every mode.
 */
@Composable
fun DisplayTextButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) =
    TextButton(onClick, modifier, enabled, content = content)

@Composable
fun DisplayIconButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) =
    IconButton(onClick, modifier, content = content)

@Composable
fun DisplayCheckbox(checked: Boolean, onCheckedChange: (Boolean) -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) =
    Checkbox(checked, onCheckedChange, modifier, enabled)

/**
 * On e-ink the bar is black on a light grey track. The empty drawStopIndicator lambda draws no
 * stop mark at the track's end.
 */
@Composable
fun DisplayProgress(progress: () -> Float, modifier: Modifier = Modifier) =
    if (LocalDisplayMode.current.eink) LinearProgressIndicator(progress, modifier, color = Color.Black, trackColor = Color.LightGray, drawStopIndicator = {})
    else LinearProgressIndicator(progress, modifier)

/**
 * On e-ink a fixed text replaces the spinner, whose rotation would keep redrawing the screen.
 */
@Composable
fun DisplaySpinner(modifier: Modifier = Modifier) =
    if (LocalDisplayMode.current.eink) Text("Cargando…", modifier) else CircularProgressIndicator(modifier)

@Composable
fun DisplayImage(
    request: ImageRequest,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    onSuccess: (AsyncImagePainter.State.Success) -> Unit = {},
    onError: (AsyncImagePainter.State.Error) -> Unit = {},
) = AsyncImage(
    // No cross-fade on e-ink: each frame of it would be a refresh.
    if (LocalDisplayMode.current.eink) request.newBuilder().crossfade(false).build() else request,
    contentDescription, modifier, contentScale = contentScale, onSuccess = onSuccess, onError = onError,
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DisplayBottomSheet(onDismissRequest: () -> Unit, sheetState: SheetState, content: @Composable ColumnScope.() -> Unit) =
    ModalBottomSheet(onDismissRequest, sheetState = sheetState, content = content)

@Composable
fun DisplayAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: @Composable (() -> Unit)? = null,
    title: @Composable (() -> Unit)? = null,
    text: @Composable (() -> Unit)? = null,
) = AlertDialog(onDismissRequest, confirmButton, dismissButton = dismissButton, title = title, text = text)

/** Lets the user pick the display mode. */
@Composable
fun DisplaySettings() {
    // Without a DisplayPreferences in the composition, the settings section draws nothing.
    val preferences = LocalDisplayPreferences.current ?: return
    Column {
        Text("Pantalla")
        Row {
            // A chip is selected when the stored mode matches it. Tapping it persists the mode and
            // updates the state that all three chips read.
            listOf(DisplayMode.NORMAL to "Normal", DisplayMode.MONO to "E-ink B/N", DisplayMode.EINK_COLOR to "E-ink color").forEach { (mode, label) ->
                FilterChip(preferences.mode.value == mode, { preferences.choose(mode) }, { Text(label) })
            }
        }
    }
}
