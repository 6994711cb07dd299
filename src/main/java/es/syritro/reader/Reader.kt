/*
 * Shows a downloaded chapter and moves through it: one page or a two-page spread of images, a
 * continuous image list, or an EPUB's spine files in a WebView. ReaderScreen keeps every piece of
 * reader state in remembered MutableStates and passes them to top-level functions. Taps, the table
 * of contents and downloads arriving all go through changePage. That function clamps the target,
 * waits when the page is not downloaded yet, and otherwise moves the page and records it in the
 * Store. Reaching the end goes through complete, which marks the chapter read and either opens the
 * next readable chapter or sets finish so the screen closes.
 */
package es.syritro.reader

import android.content.Context
import android.speech.tts.TextToSpeech
import android.view.accessibility.AccessibilityManager
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.runtime.MutableIntState
import coil.request.ImageRequest
import java.io.File
import java.time.LocalDate
import java.util.zip.ZipFile

/** A page turn being shown, from one page to another. */
data class PageTurnFrame(val from: Int, val to: Int)

/** Reads the EPUB page aloud with the system's text to speech. */
class VoicePlayback(private val context: Context) {
    /**
     * Created lazily by the first speak and set back to null by release, so a speak after release
     * builds a new engine.
     */
    private var speech: TextToSpeech? = null
    /**
     * Compose state, so the Escuchar/Parar label recomposes when it changes; only stop() sets it
     * back to false.
     */
    val speaking = mutableStateOf(false)

    fun speak(text: String) {
        // With no engine yet, one is created and kept; its init listener speaks the same text once
        // initialization reports SUCCESS.
        val engine = speech ?: TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) speech?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "page")
        }.also { speech = it }
        // QUEUE_FLUSH drops whatever was still queued, so a new page's text replaces the old one
        // instead of following it.
        engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "page")
        speaking.value = true
    }

    /**
     * Stops speech without releasing the engine, so the next speak reuses it.
     */
    fun stop() {
        speech?.stop()
        speaking.value = false
    }

    /**
     * Called from the screen's DisposableEffect when the chapter changes or the screen leaves.
     */
    fun release() {
        speech?.shutdown()
        speech = null
    }
}

/** Reading progress of a chapter: its page against its pages, 0 to 1. */
fun progressFraction(book: SavedChapter, progress: Progress?): Float =
    if (book.chapter.pages <= 0) 0f else ((progress?.pageNum ?: book.chapter.pagesRead).toFloat() / book.chapter.pages).coerceIn(0f, 1f)

/** Adds the time spent on a page to today's reading, when statistics are on. */
fun readingTime(store: Store, chapterId: Int, page: Int, millis: Long) {
    // Zero or negative durations return before the store is touched.
    if (millis <= 0) return
    // When statistics are off, the lambda hands back the same state unchanged.
    store.update { state ->
        if (!state.stats.enabled) return@update state
        // The day key is LocalDate's ISO text for the device's current date.
        val today = LocalDate.now().toString()
        // Adds to the day's total, starting a new ReadingDay when absent; 60000 ms already plus
        // 1500 gives 61500.
        val day = state.stats.days[today] ?: ReadingDay()
        state.copy(stats = state.stats.copy(days = state.stats.days + (today to day.copy(millis = day.millis + millis))))
    }
}

/** The chapter after this one in the series, and whether it can be opened now. */
internal fun readingSuccessor(state: LocalState, saved: SavedChapter): ReadingSuccessor {
    // Builds series order by sorting volumes by minNumber, then each volume's chapters by
    // minNumber, and flattening them.
    val chapters = state.volumes[saved.series.id].orEmpty().sortedBy { it.minNumber }.flatMap { volume -> volume.chapters.sortedBy { it.minNumber } }
    // indexOfFirst gives -1 for an unknown chapter, which +1 would turn into the first chapter, so
    // takeIf yields null then. With ids [10, 11, 12], chapter 11 gives 12 and chapter 12 gives
    // null.
    val next = chapters.getOrNull(chapters.indexOfFirst { it.id == saved.chapter.id } + 1)?.takeIf { chapters.any { it.id == saved.chapter.id } }
    // The successor is only available when the state reports it playable as well as existing.
    return ReadingSuccessor(next, next != null && state.playable(next))
}

/** Page and fraction at the top of the list; null until positioned, while jumping, or with nothing laid out. */
internal fun visiblePosition(listState: LazyListState, totalPages: Int, isPositioned: MutableState<Boolean>, isJumping: MutableState<Boolean>): Pair<Int, Float>? {
    // No position is reported before the list is first placed, during a programmatic jump, or for
    // an empty chapter.
    if (!isPositioned.value || isJumping.value || totalPages <= 0) return null
    val index = listState.firstVisibleItemIndex
    // An index past the pages, such as a trailing item, maps to the end of the last page.
    if (index >= totalPages) return totalPages - 1 to 0.9999f
    // The size comes from the current layout; if that item is not laid out yet, null is returned
    // rather than a guess.
    val size = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }?.size ?: return null
    // Fraction is offset over item height: 300 px into a 1200 px page gives 0.25. The cap at
    // 0.9999 keeps it from reading as the next page.
    return index to (listState.firstVisibleItemScrollOffset.toFloat() / size.coerceAtLeast(1)).coerceIn(0f, 0.9999f)
}

/**
 * Records the position in the store and then calls whatever callback the State currently holds, so
 * a lambda from an older composition is never used.
 */
internal fun saveProgress(store: Store, chapterId: Int, latestOnPositionChanged: State<(Int, Float) -> Unit>, position: Pair<Int, Float>) {
    store.recordImagePosition(chapterId, position.first, position.second)
    latestOnPositionChanged.value(position.first, position.second)
}

internal fun continuousReaderFlush(
    list: LazyListState,
    total: Int,
    positioned: MutableState<Boolean>,
    jumping: MutableState<Boolean>,
    store: Store,
    id: Int,
    latestPosition: State<(Int, Float) -> Unit>,
) {
    // Saves only when visiblePosition returns a position, so nothing is written while unpositioned
    // or jumping.
    visiblePosition(list, total, positioned, jumping)?.let { saveProgress(store, id, latestPosition, it) }
}

/** The EPUB's pages (spine files) and its table of contents (title to page), unpacked next to it. */
internal class EpubBook(dir: File) {
    /**
     * The unpacked book lives in an "epub" folder beside book.epub.
     */
    val root = File(dir, "epub")
    val pages: List<File>
    val toc: List<Pair<String, Int>>

    init {
        val file = File(dir, "book.epub")
        // Unpacks only when the folder does not exist yet, so later opens read the files already
        // there.
        if (!root.exists() && file.exists()) ZipFile(file).use { zip ->
            zip.entries().asSequence().filter { !it.isDirectory }.forEach { entry ->
                val out = File(root, entry.name).canonicalFile
                // Entries whose canonical path falls outside the root's canonical path, such as
                // names with "../", are skipped.
                if (out.path.startsWith(root.canonicalPath)) {
                    out.parentFile?.mkdirs()
                    zip.getInputStream(entry).use { input -> out.outputStream().use { input.copyTo(it) } }
                }
            }
        }
        // container.xml names the package file; when it is missing, the text is empty.
        val container = File(root, "META-INF/container.xml").takeIf { it.exists() }?.readText().orEmpty()
        // Takes the first full-path attribute, falling back to content.opf at the root.
        val opf = File(root, Regex("full-path=\"([^\"]+)\"").find(container)?.groupValues?.get(1) ?: "content.opf")
        val manifest = opf.takeIf { it.exists() }?.readText().orEmpty()
        // Maps each manifest item's id to its href; with duplicate ids, the last one wins.
        val items = Regex("<item\\s[^>]*>").findAll(manifest).associate { tag ->
            fun attr(name: String) = Regex("$name=\"([^\"]+)\"").find(tag.value)?.groupValues?.get(1).orEmpty()
            attr("id") to attr("href")
        }
        // Spine order comes from itemref idrefs; idrefs missing from the manifest are dropped, and
        // hrefs resolve against the package file's folder.
        pages = Regex("<itemref\\s[^>]*idref=\"([^\"]+)\"").findAll(manifest).mapNotNull { items[it.groupValues[1]] }
            .map { File(opf.parentFile, it) }.toList()
        // The NCX is the first manifest href ending in .ncx, read only if it exists.
        val ncx = items.values.firstOrNull { it.endsWith(".ncx") }?.let { File(opf.parentFile, it) }?.takeIf { it.exists() }?.readText().orEmpty()
        // Pairs each navPoint's first text label with its content src, cut at '#'.
        // "text/ch2.xhtml#s1" finds the spine file whose path ends with "text/ch2.xhtml";
        // unmatched entries get -1 and are filtered out.
        toc = Regex("<navPoint[\\s\\S]*?<text>([^<]*)</text>[\\s\\S]*?<content\\s+src=\"([^\"#]+)").findAll(ncx).map { match ->
            match.groupValues[1].trim() to pages.indexOfFirst { it.path.endsWith(match.groupValues[2]) }
        }.filter { it.second >= 0 }.toList()
    }
}

/** Goes to a page: waits for it when not downloaded yet, else shows it and keeps the position. */
internal fun changePage(
    voice: VoicePlayback, account: Account, id: Int, total: Int, store: Store, chapter: SavedChapter, continuous: Boolean, step: Int,
    repo: Repository, settings: ReadingSettings, accessibility: AccessibilityManager?, turnFrame: MutableState<PageTurnFrame?>,
    ready: MutableState<Boolean>, waitingPage: MutableState<Int?>, waitingAnchor: MutableState<String?>, imageJump: MutableState<ImageJump?>,
    page: MutableIntState, web: MutableState<WebView?>, scrollTarget: MutableState<String?>, lastPosition: MutableState<String?>,
    animateTurn: MutableState<Boolean>, controls: MutableState<Boolean>, target: Int,
) {
    // Any reading aloud stops on every page change, including when the page turns out to be
    // waiting.
    voice.stop()
    // Keeps the target within the pages: with total 10, 12 becomes 9 and -1 becomes 0; a total of
    // 0 still allows only 0.
    val to = target.coerceIn(0, (total - 1).coerceAtLeast(0))
    // An image page not downloaded yet is only remembered. With readablePages 4, target 6 sets
    // waitingPage to 6 and the page does not move.
    if (!chapter.epub && to >= chapter.readablePages) {
        waitingPage.value = to
        return
    }
    // A page that can be shown cancels any earlier wait and scroll request.
    waitingPage.value = null
    waitingAnchor.value = null
    scrollTarget.value = null
    // No animation on request, or while a screen reader is on.
    animateTurn.value = settings.pageAnimation != "none" && accessibility?.isTouchExplorationEnabled != true
    // Only the paged view animates a turn and clears its frame once shown.
    if (animateTurn.value && to != page.intValue && !continuous && !chapter.epub) turnFrame.value = PageTurnFrame(page.intValue, to)
    // The revision goes up on each jump, so a jump to the page already shown is still a new value
    // the continuous list reacts to.
    if (continuous) imageJump.value = ImageJump(to, (imageJump.value?.revision ?: 0) + 1)
    // An EPUB page change marks it not ready until the WebView's update has loaded the new file.
    if (chapter.epub && to != page.intValue) ready.value = false
    page.intValue = to
    lastPosition.value = "$to"
    // A new page always starts at fraction 0.
    store.recordImagePosition(id, to, 0f)
}

/** Back one page or spread; an EPUB on e-ink first goes back a screen within its page. */
internal fun previousPage(
    displayMode: DisplayMode, chapter: SavedChapter, step: Int, ready: MutableState<Boolean>, turnFrame: MutableState<PageTurnFrame?>,
    web: MutableState<WebView?>, page: MutableIntState, voice: VoicePlayback, account: Account, id: Int, total: Int, store: Store,
    continuous: Boolean, repo: Repository, settings: ReadingSettings, accessibility: AccessibilityManager?, waitingPage: MutableState<Int?>,
    waitingAnchor: MutableState<String?>, imageJump: MutableState<ImageJump?>, scrollTarget: MutableState<String?>,
    lastPosition: MutableState<String?>, animateTurn: MutableState<Boolean>, controls: MutableState<Boolean>,
) {
    val view = web.value
    // On e-ink, a scrolled EPUB page first scrolls up one view height and stops there.
    if (displayMode.eink && chapter.epub && view != null && view.scrollY > 0) {
        view.scrollBy(0, -view.height)
        return
    }
    // On the first page, going back does nothing.
    if (page.intValue == 0) return
    // In spread mode, page 1 minus step 2 is -1, which changePage clamps to 0.
    changePage(voice, account, id, total, store, chapter, continuous, step, repo, settings, accessibility, turnFrame, ready, waitingPage,
        waitingAnchor, imageJump, page, web, scrollTarget, lastPosition, animateTurn, controls, page.intValue - step)
}

/**
 * Forward one page or spread; an EPUB on e-ink first scrolls down a screen while it still can, and
 * the last page completes the chapter.
 */
internal fun nextPage(
    displayMode: DisplayMode, chapter: SavedChapter, step: Int, total: Int, ready: MutableState<Boolean>, turnFrame: MutableState<PageTurnFrame?>,
    web: MutableState<WebView?>, page: MutableIntState, voice: VoicePlayback, account: Account, id: Int, store: Store, continuous: Boolean,
    repo: Repository, settings: ReadingSettings, accessibility: AccessibilityManager?, waitingPage: MutableState<Int?>,
    waitingAnchor: MutableState<String?>, imageJump: MutableState<ImageJump?>, scrollTarget: MutableState<String?>,
    lastPosition: MutableState<String?>, animateTurn: MutableState<Boolean>, controls: MutableState<Boolean>, onNext: (Int) -> Unit,
    finish: MutableState<Boolean>,
) {
    val view = web.value
    if (displayMode.eink && chapter.epub && view != null && view.canScrollVertically(1)) {
        view.scrollBy(0, view.height)
        return
    }
    // With total 10 and step 2, page 8 gives 10 ≥ 10, so the chapter completes instead of turning.
    if (page.intValue + step >= total) {
        complete(store, id, total, voice, account, repo, chapter, settings, onNext, turnFrame, waitingPage, finish, controls)
        return
    }
    changePage(voice, account, id, total, store, chapter, continuous, step, repo, settings, accessibility, turnFrame, ready, waitingPage,
        waitingAnchor, imageJump, page, web, scrollTarget, lastPosition, animateTurn, controls, page.intValue + step)
}

/** Marks the chapter read, prepares the next one, and opens it when it can be read, else finishes. */
internal fun complete(
    store: Store, id: Int, total: Int, voice: VoicePlayback, account: Account, repo: Repository, chapter: SavedChapter,
    settings: ReadingSettings, onNext: (Int) -> Unit, turnFrame: MutableState<PageTurnFrame?>, waitingPage: MutableState<Int?>,
    finish: MutableState<Boolean>, controls: MutableState<Boolean>,
) {
    // Clears speech, any turn frame, any wait and the controls before leaving the chapter.
    voice.stop()
    turnFrame.value = null
    waitingPage.value = null
    controls.value = false
    val saved = chapter.chapter
    // Stamps lastReadAt, using the passed chapter when the store has no entry, and records
    // progress at the full page count.
    store.update { state ->
        state.copy(chapters = state.chapters + (id to (state.chapters[id] ?: chapter).copy(lastReadAt = System.currentTimeMillis())))
            .withLocalProgress(Progress(saved.volumeId, id, saved.pages, chapter.series.id, chapter.series.libraryId))
    }
    Jobs.smartNext(repo.context, account.key, id)
    // Reads the store after the update, so the successor is judged on the state just written.
    val successor = readingSuccessor(store.get(), chapter)
    // When nothing readable follows, finish is set and the screen's LaunchedEffect calls onFinish.
    if (successor.available) onNext(successor.chapter!!.id) else finish.value = true
}

/**
 * Opens the navigator dialog on the given section, "pages" or "toc".
 */
internal fun navigate(navigatorSection: MutableState<String>, showToc: MutableState<Boolean>, section: String) {
    navigatorSection.value = section
    showToc.value = true
}

/** The reader: pages one (or a spread) at a time, continuous images, or an EPUB in a WebView. */
@Composable
fun ReaderScreen(
    repo: Repository,
    account: Account,
    chapter: SavedChapter,
    readerSettings: ReadingSettings,
    onNext: (Int) -> Unit,
    onFinish: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val displayMode = LocalDisplayMode.current
    // The settings used are EinkPolicy.reading's result for this display mode, not readerSettings
    // as passed.
    val settings = EinkPolicy.reading(readerSettings, displayMode)
    val store = remember { repo.store(account.key) }
    val live by store.states.collectAsState()
    // Prefers the live store entry, so download progress and metadata changes recompose the
    // reader.
    val saved = live.chapters[chapter.chapter.id] ?: chapter
    val id = saved.chapter.id
    // Built once per chapter id and only for a ready EPUB; being keyed on id alone, it is not
    // rebuilt when ready changes later.
    val epub = remember(id) { if (saved.epub && saved.ready) EpubBook(store.chapterDir(id)) else null }
    // Uses the spine size when there is one, else the page count, and never less than 1, so
    // coerceIn(0, total - 1) below stays valid.
    val total = epub?.pages?.size?.takeIf { it > 0 } ?: saved.chapter.pages.coerceAtLeast(1)
    val continuous = settings.imageMode == "continuous" && !saved.epub
    // Spread and continuous modes apply to image chapters only; an EPUB always steps one file.
    val step = if (settings.imageMode == "spread" && !saved.epub) 2 else 1
    val start = remember(id) { store.imagePosition(id)?.page ?: 0 }
    // The saved page is clamped, so a position beyond a shorter chapter opens its last page.
    val page = remember(id) { mutableIntStateOf(start.coerceIn(0, total - 1)) }
    val sliderPage = remember(id) { mutableFloatStateOf(page.intValue.toFloat()) }
    val voice = remember { VoicePlayback(context) }
    val turnFrame = remember { mutableStateOf<PageTurnFrame?>(null) }
    val waitingPage = remember { mutableStateOf<Int?>(null) }
    val waitingAnchor = remember { mutableStateOf<String?>(null) }
    val imageJump = remember(id) { mutableStateOf<ImageJump?>(ImageJump(page.intValue)) }
    val scrollTarget = remember { mutableStateOf<String?>(null) }
    val animateTurn = remember { mutableStateOf(false) }
    val controls = remember { mutableStateOf(true) }
    // Image chapters start ready; an EPUB waits for the WebView's first update.
    val ready = remember(id) { mutableStateOf(!saved.epub) }
    val web = remember { mutableStateOf<WebView?>(null) }
    val lastPosition = remember { mutableStateOf<String?>(null) }
    val controlEpoch = remember { mutableIntStateOf(0) }
    val navigatorSection = remember { mutableStateOf("pages") }
    val showToc = remember { mutableStateOf(false) }
    val finish = remember(id) { mutableStateOf(false) }
    val accessibility = remember { context.getSystemService(AccessibilityManager::class.java) }
    val tracker = remember(id) { ReadingTracker(store, id) }
    val refresh = LocalEinkRefresh.current
    // onFinish runs from an effect after composition, not from inside a tap handler.
    LaunchedEffect(finish.value) { if (finish.value) onFinish() }
    // On each page change, the slider follows, the tracker restarts timing for that page, and the
    // e-ink refresh, when provided, is asked to settle.
    LaunchedEffect(page.intValue) {
        sliderPage.floatValue = page.intValue.toFloat()
        tracker.start(page.intValue)
        refresh?.settle()
    }
    // A page asked for before it was downloaded opens once it is.
    LaunchedEffect(saved.readablePages) {
        // Opens a waited-for page once enough pages are readable: waiting on 6 while readablePages
        // goes from 5 to 7 jumps to 6.
        waitingPage.value?.takeIf { it < saved.readablePages }?.let { target ->
            changePage(voice, account, id, total, store, saved, continuous, step, repo, settings, accessibility, turnFrame, ready, waitingPage,
                waitingAnchor, imageJump, page, web, scrollTarget, lastPosition, animateTurn, controls, target)
        }
    }
    // Leaving or switching chapters stops the tracker and shuts down text to speech.
    DisposableEffect(id) { onDispose { tracker.stop(); voice.release() } }
    // Back closes the navigator first and only leaves the reader when it is closed.
    BackHandler { if (showToc.value) showToc.value = false else onBack() }
    // The tap handler below is keyed only by id, so it reads this updated State to act on the
    // current page and settings.
    val latestTap = rememberUpdatedState<(Float) -> Unit> { x ->
        when {
            // Taps below 0.3 go back, above 0.7 go forward, and the middle toggles the controls.
            x < 0.3f -> previousPage(displayMode, saved, step, ready, turnFrame, web, page, voice, account, id, total, store, continuous, repo,
                settings, accessibility, waitingPage, waitingAnchor, imageJump, scrollTarget, lastPosition, animateTurn, controls)
            x > 0.7f -> nextPage(displayMode, saved, step, total, ready, turnFrame, web, page, voice, account, id, store, continuous, repo,
                settings, accessibility, waitingPage, waitingAnchor, imageJump, scrollTarget, lastPosition, animateTurn, controls, onNext, finish)
            else -> controls.value = !controls.value
        }
    }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when {
                // The list reports its current page into page, and reaching its end completes the
                // chapter.
                continuous -> ContinuousReader(
                    store, saved, imageJump.value ?: ImageJump(page.intValue), {}, { current, _ -> page.intValue = current },
                    latestTap.value, {
                        complete(store, id, total, voice, account, repo, saved, settings, onNext, turnFrame, waitingPage, finish, controls)
                    },
                )
                // File access lets file URIs of the unpacked book load; the view is kept in web
                // for scrolling and reading its text.
                epub != null -> AndroidView(
                    { WebView(it).also { view -> view.settings.allowFileAccess = true; view.settings.javaScriptEnabled = true; web.value = view } },
                    Modifier.fillMaxSize().testTag("reader-web"),
                    update = { view ->
                        view.settings.textZoom = settings.fontSize * 100 / 16
                        val url = epub.pages.getOrNull(page.intValue)?.toURI()?.toString()
                        if (url != null && view.tag != url) {
                            // The tag holds the loaded URL, so recompositions on the same page do
                            // not reload it.
                            view.tag = url
                            view.loadUrl(url)
                        }
                        ready.value = true
                    },
                )
                else -> AnimatedContent(
                    page.intValue, Modifier.fillMaxSize().pointerInput(id) { detectPageTaps(latestTap) },
                    transitionSpec = { if (animateTurn.value) fadeIn(tween(150)) togetherWith fadeOut(tween(150)) else fadeIn(snap()) togetherWith fadeOut(snap()) },
                    label = "page",
                ) { shown ->
                    Row(Modifier.fillMaxSize()) {
                        (shown until minOf(shown + step, total)).forEach { index ->
                            Box(Modifier.weight(1f).fillMaxSize(), contentAlignment = Alignment.Center) {
                                // Pages past readablePages show a waiting text instead of an
                                // image.
                                if (index < saved.readablePages) DisplayImage(
                                    ImageRequest.Builder(context).data(store.downloadedPage(id, index)).build(),
                                    "Página ${index + 1}", Modifier.fillMaxSize().testTag("reader-page-$index"), ContentScale.Fit,
                                ) else Text("Esperando la página ${index + 1}…")
                            }
                        }
                    }
                    // Clears the turn frame once the new page has been composed.
                    LaunchedEffect(shown) { turnFrame.value = null }
                }
            }
        }
        // Controls stay visible while the chapter is not ready, even when toggled off.
        if (controls.value || !saved.ready) {
            Row(Modifier.padding(horizontal = 12.dp)) {
                Text(saved.series.name + " · " + labelFor(saved.chapter, saved.series, live.libraries), Modifier.weight(1f), maxLines = 1)
                DisplayTextButton(onBack) { Text("Volver") }
                if (saved.epub) DisplayTextButton({
                    // evaluateJavascript returns the value as JSON, so the quoted innerText is
                    // decoded into a plain string before speaking.
                    if (voice.speaking.value) voice.stop() else web.value?.evaluateJavascript("document.body.innerText") { text -> voice.speak(codec.decodeFromString<String>(text)) }
                }) { Text(if (voice.speaking.value) "Parar" else "Escuchar") }
            }
            ReaderFooter(saved, total, sliderPage, voice, account, id, turnFrame, store, continuous, step, waitingPage, waitingAnchor, imageJump,
                page, repo, scrollTarget, animateTurn, settings, accessibility, controls, ready, web, lastPosition, controlEpoch, displayMode,
                navigatorSection, showToc, onNext, finish)
        }
    }
    if (showToc.value) DisplayAlertDialog(
        onDismissRequest = { showToc.value = false },
        title = { Text(if (navigatorSection.value == "toc") "Índice" else "Ir a la página") },
        text = {
            androidx.compose.foundation.lazy.LazyColumn {
                // The Páginas/Índice switch appears only for EPUBs, since only they have a table
                // of contents.
                if (epub != null) item {
                    Row {
                        DisplayTextButton({ navigatorSection.value = "pages" }) { Text("Páginas") }
                        DisplayTextButton({ navigatorSection.value = "toc" }) { Text("Índice") }
                    }
                }
                // Either the EPUB's title-to-page pairs or one "Página n" entry per page.
                val entries = if (navigatorSection.value == "toc" && epub != null) epub.toc else (0 until total).map { "Página ${it + 1}" to it }
                items(entries.size) { index ->
                    DisplayTextButton({
                        // The dialog closes before changePage, so a waiting page leaves it closed
                        // too.
                        showToc.value = false
                        changePage(voice, account, id, total, store, saved, continuous, step, repo, settings, accessibility, turnFrame, ready,
                            waitingPage, waitingAnchor, imageJump, page, web, scrollTarget, lastPosition, animateTurn, controls, entries[index].second)
                    }) { Text(entries[index].first) }
                }
            }
        },
        confirmButton = { DisplayTextButton({ showToc.value = false }) { Text("Cerrar") } },
    )
}
