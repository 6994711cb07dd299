/*
 * Shows a chapter as one vertically scrolling list of page images, with a spinner until the page
 * image bounds are known. Bounds are loaded once per chapter on the IO dispatcher and written to
 * shared state on the main thread, and the list appears only once that state is non-empty. From
 * then on, restorePosition and observePosition share the list state and the idle and jumping
 * flags. The same state is flushed to the store on pause and is handed to
 * ContinuousReaderDisposable when the effect leaves.
 */
package es.syritro.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun ContinuousReader(
    store: Store,
    saved: SavedChapter,
    jump: ImageJump,
    onReady: () -> Unit,
    onPosition: (page: Int, progress: Float) -> Unit,
    onTap: (Float) -> Unit,
    onComplete: () -> Unit
) {
    val chapterId = saved.chapter.id
    // Keeps at least one item, so readable - 1 is a valid upper bound below; with 0 readable
    // pages, coerceIn(0, -1) would throw.
    val readable = saved.readablePages.coerceAtLeast(1)
    // Keyed on chapterId, so the stored position is read once per chapter rather than on every
    // recomposition.
    val savedPosition = remember(chapterId) { store.imagePosition(chapterId) }
    // For example, jump.page 12 with 10 readable pages starts at 9, and a negative page starts at
    // 0.
    val initialPage = jump.page.coerceIn(0, readable - 1)
    val readerState = rememberLazyListState(initialPage)
    val bounds = remember(chapterId) { mutableStateOf<List<ImageBounds>>(emptyList()) }
    val idle = remember(chapterId) { mutableStateOf(false) }
    val jumping = remember(chapterId) { mutableStateOf(false) }
    // These let the long-lived effects call the latest callbacks without being restarted when the
    // lambdas change.
    val currentOnPosition = rememberUpdatedState(onPosition)
    val currentOnTap = rememberUpdatedState(onTap)
    val currentOnReady = rememberUpdatedState(onReady)
    val context = LocalContext.current
    val density = LocalDensity.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(chapterId, readable) {
        // Bounds measured in an earlier run are reused, trimmed if the page count shrank, and only
        // the remaining pages are loaded.
        val known = bounds.value.take(readable)
        val measured = known + withContext(Dispatchers.IO) { loadImageBounds(known, readable, store, chapterId) }
        // The state write happens on the main dispatcher, after the IO work completes.
        withContext(Dispatchers.Main.immediate) { storeImageBounds(measured, bounds) }
    }
    DisposableEffect(chapterId, lifecycle) {
        // Save the current position when the screen goes to the background.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                continuousReaderFlush(readerState, readable, idle, jumping, store, chapterId, currentOnPosition)
            }
        }
        lifecycle.addObserver(observer)
        ContinuousReaderDisposable(lifecycle, observer, readerState, readable, idle, jumping, store, chapterId, currentOnPosition)
    }
    BoxWithConstraints(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // The width in pixels is held to a minimum of 1.
        val width = with(density) { maxWidth.roundToPx() }.coerceAtLeast(1)
        // Reruns when the jump changes, and once more when bounds flip from empty to loaded.
        LaunchedEffect(jump, bounds.value.isNotEmpty()) {
            restorePosition(bounds, jump, savedPosition, readerState, width, jumping, idle, currentOnReady)
        }
        LaunchedEffect(chapterId, readerState) {
            observePosition(readerState, readable, idle, jumping, store, chapterId, currentOnPosition)
        }
        val current = bounds.value
        if (current.isEmpty()) {
            DisplaySpinner(Modifier.align(Alignment.Center))
        } else {
            LazyColumn(
                state = readerState,
                modifier = Modifier.fillMaxSize().testTag("continuous-pages").semantics {
                    // Exposes the idle flag to accessibility services and tests through the
                    // semantics tree.
                    stateDescription = if (idle.value) "Lectura continua lista" else "Preparando lectura"
                }.pointerInput(chapterId) { detectPageTaps(currentOnTap) },
                flingBehavior = displayFling()
            ) {
                // Keying items by page index keeps each page's scroll identity stable.
                items(readable, key = { it }) { page ->
                    ContinuousPageItem(page, density, bounds, width, store, chapterId, context)
                }
                // A single trailing item with a fixed key follows the last page.
                item(key = "end") {
                    with(ContinuousReaderItem(this@BoxWithConstraints, saved, readable, onComplete, bounds)) { Content() }
                }
            }
        }
    }
}
