package es.syritro.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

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
    // At least 1, so the `readable - 1` bounds below never go negative.
    val readable = saved.readablePages.coerceAtLeast(1)
    val savedPosition = remember(chapterId) { store.imagePosition(chapterId) }
    val initialPage = jump.page.coerceIn(0, readable - 1)
    val readerState = rememberLazyListState(initialPage)
    var bounds by remember(chapterId) { mutableStateOf<List<ImageBounds>>(emptyList()) }
    var idle by remember(chapterId) { mutableStateOf(false) }
    var jumping by remember(chapterId) { mutableStateOf(false) }
    // Latest callbacks are read without restarting the effects that use them.
    val currentOnPosition by rememberUpdatedState(onPosition)
    val currentOnTap by rememberUpdatedState(onTap)
    val currentOnReady by rememberUpdatedState(onReady)
    val context = LocalContext.current
    val density = LocalDensity.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    fun position(value: Pair<Int, Float>) {
        store.recordImagePosition(chapterId, value.first, value.second)
        currentOnPosition(value.first, value.second)
    }
    // Page and fraction of the first visible item; null until positioned or while jumping.
    fun visibleCurrent(): Pair<Int, Float>? {
        if (!idle || jumping) return null
        val index = readerState.firstVisibleItemIndex.coerceAtMost(readable - 1)
        val item = readerState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }
        // Once the end item reaches the top, the position is pinned to the last page at a fraction
        // just below 1.
        val fraction = if (readerState.firstVisibleItemIndex >= readable) 0.9999f else {
            readerState.firstVisibleItemScrollOffset.toFloat() / (item?.size ?: 1).coerceAtLeast(1)
        }
        return index to fraction.coerceIn(0f, 0.9999f)
    }
    fun flush() {
        visibleCurrent()?.let { position(it) }
    }
    LaunchedEffect(chapterId, readable) {
        // Keeps bounds already held, up to readable, and appends the ones measured off the main
        // thread.
        val known = bounds.take(readable)
        val measured = known + withContext(Dispatchers.IO) { measureBounds(known, readable, store, chapterId) }
        withContext(Dispatchers.Main.immediate) { bounds = measured }
    }
    DisposableEffect(chapterId, lifecycle) {
        // Save the current position when the screen goes to the background.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                flush()
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // Also records the position when leaving the chapter or composition, not only on
            // pause.
            flush()
        }
    }
    BoxWithConstraints(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        val width = with(density) { maxWidth.roundToPx() }.coerceAtLeast(1)
        // Keyed on emptiness, not on the list itself, so it runs when bounds first arrive rather
        // than on every update.
        LaunchedEffect(jump, bounds.isNotEmpty()) {
            if (bounds.isEmpty()) return@LaunchedEffect
            // Stops position reporting while scrolling, so the jump's intermediate positions are
            // not recorded.
            jumping = true
            val target = jump.page.coerceIn(0, bounds.size - 1)
            // An explicit jump progress wins. A saved fraction applies only if it was saved for
            // the target page; otherwise the page opens at its top.
            val fraction = jump.progress ?: savedPosition?.takeIf { it.page == target }?.fraction ?: 0f
            val targetBounds = bounds[target]
            // Page height scaled to the screen width, in Long so the product cannot overflow Int.
            // A 800×1200 image at width 1080 gives 1620 px, and fraction 0.5 scrolls 810 px into
            // it.
            val height = targetBounds.height.toLong() * width / targetBounds.width.coerceAtLeast(1)
            readerState.scrollToItem(target, (height * fraction).roundToInt())
            jumping = false
            // Positions start being reported only after this first jump completes.
            idle = true
            currentOnReady()
        }
        LaunchedEffect(chapterId, readerState) {
            // distinctUntilChanged skips recording an unchanged position.
            snapshotFlow { visibleCurrent() }.filterNotNull().distinctUntilChanged().collect { position(it) }
        }
        val current = bounds
        if (current.isEmpty()) {
            DisplaySpinner(Modifier.align(Alignment.Center))
        } else {
            LazyColumn(
                state = readerState,
                modifier = Modifier.fillMaxSize().testTag("continuous-pages").semantics {
                    stateDescription = if (idle) "Lectura continua lista" else "Preparando lectura"
                }.pointerInput(chapterId) { detectTapGestures { offset -> currentOnTap(offset.x / size.width) } },
                flingBehavior = displayFling()
            ) {
                items(readable, key = { it }) { page ->
                    val pageBounds = bounds.getOrNull(page)
                    val imageHeight = with(density) {
                        // Pages with missing or zero-width bounds get a square placeholder at
                        // screen width.
                        if (pageBounds == null || pageBounds.width <= 0) width.toDp()
                        else (pageBounds.height.toLong() * width / pageBounds.width).toInt().toDp()
                    }
                    AsyncImage(
                        model = ImageRequest.Builder(context).data(store.downloadedPage(chapterId, page)).build(),
                        contentDescription = "Página ${page + 1}",
                        contentScale = ContentScale.FillWidth,
                        modifier = Modifier.fillMaxWidth().height(imageHeight)
                    )
                }
                item(key = "end") {
                    // A full viewport of height lets the last page scroll fully off the top.
                    ContinuousEnd(saved, readable, onComplete, bounds, Modifier.fillMaxWidth().height(maxHeight))
                }
            }
        }
    }
}
