/*
 * Builds the catalog and library screens of a reading app as Compose grids of series tiles,
 * together with the helpers that turn a series into a reading category and reading units. A
 * series' category comes from the type of its library, and the category decides whether units are
 * volumes or single chapters, how chapters are labelled and how units are keyed for selection.
 * networkState tracks connectivity with a generation count that rises on each reconnect. Cover
 * takes that count as an effect key, so covers that failed to load are tried again when the
 * network returns. LibraryScreen keeps its own library and category selection and reports changes
 * to the caller through effects, so taps inside its rows and tiles reach onLibrary and onCategory.
 */
package es.syritro.reader

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.DoneAll
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.work.WorkInfo
import coil.request.ImageRequest
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Whether a network is there; generation goes up on each reconnect. */
data class NetworkState(val available: Boolean, val generation: Int)

/**
 * Starts from the deprecated activeNetworkInfo snapshot, which is why the deprecation warning is
 * suppressed, and then follows the default-network callback for as long as the composable stays in
 * composition.
 */
@Suppress("DEPRECATION")
@Composable
fun networkState(context: Context): NetworkState {
    /**
     * The !! throws if the system returns no ConnectivityManager.
     */
    val manager = remember { context.getSystemService(ConnectivityManager::class.java)!! }
    var state by remember { mutableStateOf(NetworkState(manager.activeNetworkInfo?.isConnected == true, 0)) }
    DisposableEffect(manager) {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Only a change from unavailable to available raises the generation. For example,
                // (false, 0) becomes (true, 1), and a second onAvailable while still connected
                // leaves (true, 1) as it is.
                if (!state.available) state = NetworkState(true, state.generation + 1)
            }

            override fun onLost(network: Network) {
                // The generation is kept, so the next reconnect gives the next number, for example
                // (true, 1) then (false, 1) then (true, 2).
                state = state.copy(available = false)
            }
        }
        manager.registerDefaultNetworkCallback(callback)
        // Unregisters the same callback object when the manager key changes or the caller leaves
        // composition.
        onDispose { manager.unregisterNetworkCallback(callback) }
    }
    return state
}

/** The reading category of a series, from its library's type. */
fun category(series: Series, libraries: List<Library>): ReadingCategory =
    when (libraries.find { it.id == series.libraryId }?.type) {
        // A series whose libraryId matches no library, or whose library type is outside 0 to 5,
        // falls to OTHER.
        0 -> ReadingCategory.MANGA
        1 -> ReadingCategory.COMIC
        2 -> ReadingCategory.BOOK
        3 -> ReadingCategory.IMAGES
        4 -> ReadingCategory.NOVEL
        5 -> ReadingCategory.COMIC_VINE
        else -> ReadingCategory.OTHER
    }

/** Comics and image libraries have no volumes: their units are chapters. */
private fun hasVolumes(series: Series, libraries: List<Library>) =
    category(series, libraries) !in setOf(ReadingCategory.COMIC, ReadingCategory.COMIC_VINE, ReadingCategory.IMAGES)

/** The plural name of the series' reading units. */
fun unitsName(series: Series, libraries: List<Library>): String = if (hasVolumes(series, libraries)) "tomos" else "capítulos"

/**
 * Books and novels show the chapter title, or the series name when the title is blank. Every other
 * category uses chapter.label.
 */
fun labelFor(chapter: Chapter, series: Series, libraries: List<Library>): String =
    if (category(series, libraries) in setOf(ReadingCategory.BOOK, ReadingCategory.NOVEL)) chapter.title.ifBlank { series.name } else chapter.label

/**
 * Returns an empty list when the state holds no volumes for this series id.
 */
fun cachedVolumes(series: Series, state: LocalState): List<Volume> = state.volumes[series.id].orEmpty()

/** Volumes as units, or each chapter where the library has no volumes or the chapter none (Kavita's -100000). */
fun readingUnits(series: Series, volumes: List<Volume>, libraries: List<Library>): List<ReadingUnit> =
    volumes.sortedBy { it.minNumber }.flatMap { volume ->
        if (hasVolumes(series, libraries) && volume.minNumber != -100000f) {
            // Volume keys start with "v" and chapter keys with "c", so volume 7 ("v7") and chapter
            // 7 ("c7") stay apart in a selection set.
            listOf(ReadingUnit("v${volume.id}", "Tomo ${volume.name}", volume.chapters, CoverRef("volume", volume.id)))
        } else {
            // Volumes are sorted by minNumber first, so the -100000 loose-chapter volume comes
            // before any volume with a higher minNumber.
            volume.chapters.map { ReadingUnit("c${it.id}", labelFor(it, series, libraries), listOf(it), CoverRef("chapter", it.id)) }
        }
    }

/**
 * Chapters come out in unit order, not in selection order. Keys that match no unit are ignored.
 */
fun List<ReadingUnit>.selectedParts(selection: Set<String>): List<Chapter> = filter { it.key in selection }.flatMap { it.chapters }

/**
 * The state argument is unused: the label is always the unit's title.
 */
fun ReadingUnit.label(state: LocalState): String = title

/**
 * For example, 3 chapters with 1 read gives "1/3 leídos". A unit with no chapters has read == size
 * == 0, and the first branch wins, so it shows "Leído".
 */
fun ReadingUnit.readingLabel(state: LocalState): String {
    val read = chapters.count { state.isRead(it) }
    return when (read) {
        chapters.size -> "Leído"
        0 -> "Sin leer"
        else -> "$read/${chapters.size} leídos"
    }
}

/**
 * Assigns a new set instead of changing the old one in place, so the MutableState sees the change
 * and recomposes.
 */
fun ReadingUnit.toggle(selected: androidx.compose.runtime.MutableState<Set<String>>) {
    selected.value = if (key in selected.value) selected.value - key else selected.value + key
}

/**
 * Falls back to the first chapter when next(state) gives null. In that case it throws if the unit
 * has no chapters.
 */
fun ReadingUnit.firstChapterId(state: LocalState): Int = next(state) ?: chapters.first().id

/**
 * Unlike readingLabel, a unit with no chapters counts as not read.
 */
fun isRead(unit: ReadingUnit, state: LocalState): Boolean = unit.chapters.isNotEmpty() && unit.chapters.all { state.isRead(it) }

/** A cover: the cached file, else fetched once when online, else the fallback's, else a placeholder. */
@Composable
fun Cover(
    repo: Repository,
    account: Account?,
    ref: CoverRef,
    label: String,
    modifier: Modifier,
    online: Boolean,
    generation: Int,
    fallbackRef: CoverRef? = null,
) {
    // Goes back to null when either cover reference changes, so a stale image is not shown for
    // another series.
    var file by remember(ref, fallbackRef) { mutableStateOf<File?>(null) }
    // online and generation are keys, so going online or reconnecting runs the lookup again for
    // covers that found nothing.
    LaunchedEffect(ref, fallbackRef, online, generation) {
        // Without an account the effect stops here, and the placeholder icon stays.
        val store = account?.let { repo.store(it.key) } ?: return@LaunchedEffect
        file = withContext(Dispatchers.IO) {
            // Tries ref first and then fallbackRef. A cached file counts only if its length is
            // above zero. A download is tried only when online and not on the demo server, and a
            // failure gives null, which moves on to the fallback.
            listOfNotNull(ref, fallbackRef).firstNotNullOfOrNull { cover ->
                cover.file(store).takeIf { it.length() > 0 } ?: if (online && account.serverUrl != Demo.SERVER) {
                    // The fetched bytes are written to the same path that was checked for length,
                    // so the next lookup finds them cached. runCatching turns network or write
                    // errors into null.
                    runCatching { cover.file(store).apply { writeBytes(repo.api(account.key).bytes(cover.path)) } }.getOrNull()
                } else null
            }
        }
    }
    Box(modifier.background(MaterialTheme.colorScheme.secondaryContainer), contentAlignment = Alignment.Center) {
        // Copies the delegated state into a local value so the null check smart-casts it.
        val current = file
        if (current == null) {
            Icon(Icons.Outlined.AutoStories, label, tint = MaterialTheme.colorScheme.onSecondaryContainer)
        } else {
            // Adding lastModified to the memory-cache key means a file that is written again is
            // decoded again, instead of reusing the old bitmap.
            DisplayImage(
                ImageRequest.Builder(LocalContext.current).data(current).memoryCacheKey("${current.path}:${current.lastModified()}").build(),
                label, Modifier.fillMaxSize(), ContentScale.Crop,
            )
        }
    }
}

/** The category chips: all, then each category present. */
@Composable
fun CategoryFilters(categories: List<ReadingCategory>, selected: String, onSelect: (String) -> Unit) {
    LazyRow(flingBehavior = displayFling()) {
        // An empty string stands for no category filter.
        item { FilterChip(selected == "", { onSelect("") }, { Text("Todas") }, Modifier.padding(end = 8.dp)) }
        items(categories.size) { index ->
            val category = categories[index]
            // Selection is matched on the enum name, the same string that LibraryScreen filters
            // on.
            FilterChip(selected == category.name, { onSelect(category.name) }, { Text(category.label) }, Modifier.padding(end = 8.dp))
        }
    }
}

/** Per-series actions Home hands the screens. */
class SeriesHandlers(
    val openDetail: (Series) -> Unit,
    val toggleFollow: (Series) -> Unit,
    val toggleRead: (Series) -> Unit,
    val toggleReading: (Series) -> Unit,
    val downloadUnread: (Series) -> Unit,
)

/** A series as a grid cell: cover, name, category and its actions. */
@Composable
fun SeriesTile(series: Series, state: LocalState, account: Account, handlers: SeriesHandlers, pickCategory: (String) -> Unit) {
    val context = LocalContext.current
    /**
     * Each tile registers its own network callback through networkState.
     */
    val network = networkState(context)
    Column(Modifier.padding(6.dp).testTag("series-${series.id}")) {
        Cover(
            repository(context), account, CoverRef("series", series.id), series.name,
            Modifier.fillMaxWidth().aspectRatio(0.7f).clickable { handlers.openDetail(series) },
            network.available, network.generation,
        )
        Text(series.name, Modifier.clickable { handlers.openDetail(series) }, maxLines = 2, overflow = TextOverflow.Ellipsis)
        val category = category(series, state.libraries)
        // Tapping the category label passes that category's name to pickCategory.
        Text(category.label, Modifier.clickable { pickCategory(category.name) }, color = Green, style = MaterialTheme.typography.labelSmall)
        Row {
            DisplayIconButton({ handlers.toggleFollow(series) }) {
                // A null following value shows the empty bookmark, the same as false.
                Icon(if (series.following == true) Icons.Outlined.Bookmark else Icons.Outlined.BookmarkBorder, "Seguir ${series.name}")
            }
            DisplayIconButton({ handlers.toggleRead(series) }) { Icon(Icons.Outlined.DoneAll, "Marcar leída ${series.name}") }
            DisplayIconButton({ handlers.toggleReading(series) }) { Icon(Icons.Outlined.AutoStories, "Leyendo ${series.name}") }
            DisplayIconButton({ handlers.downloadUnread(series) }) { Icon(Icons.Outlined.Download, "Descargar ${series.name}") }
        }
    }
}

/**
 * Items are keyed through KeyLambda with each series' id. The cast to (Int) -> Any is unchecked.
 */
@Suppress("UNCHECKED_CAST")
private fun LazyGridScope.seriesItems(series: List<Series>, state: LocalState, account: Account, handlers: SeriesHandlers, pickCategory: (String) -> Unit) =
    items(series.size, KeyLambda<Series>({ it.id }, series) as (Int) -> Any, null, ContentTypeLambda(NullKeyLambda, series)) { index ->
        SeriesTile(series[index], state, account, handlers, pickCategory)
    }

@Composable
fun CatalogScreen(
    state: LocalState,
    account: Account,
    query: String,
    onQuery: (String) -> Unit,
    sheetOpen: Boolean,
    openSeries: (Series) -> Unit,
    pickCategory: (String) -> Unit,
    openDetail: (Series) -> Unit,
    toggleFollow: (Series) -> Unit,
    toggleRead: (Series) -> Unit,
    toggleReading: (Series) -> Unit,
    downloadUnread: (Series) -> Unit,
    updateOfflineScope: (Int, Boolean, Boolean) -> Unit,
    clearOfflineCache: () -> Unit,
    workInfos: List<WorkInfo>,
) {
    // Opening a tile first calls openSeries and then openDetail with the same series.
    val handlers = SeriesHandlers({ openSeries(it); openDetail(it) }, toggleFollow, toggleRead, toggleReading, downloadUnread)
    // The query is trimmed and matched without regard to case, so "  piece " matches "One Piece".
    // A blank query shows every series.
    val shown = state.series.filter { query.isBlank() || it.name.contains(query.trim(), ignoreCase = true) }
    // Scrolling is turned off while the sheet is open.
    LazyVerticalGrid(GridCells.Adaptive(150.dp), Modifier.fillMaxSize(), flingBehavior = displayFling(), userScrollEnabled = !sheetOpen) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            OutlinedTextField(
                query, onQuery, Modifier.fillMaxWidth().padding(12.dp).testTag("catalog-search"),
                label = { Text("Buscar en el catálogo") }, leadingIcon = { Icon(Icons.Outlined.Search, null) }, singleLine = true,
            )
        }
        item(span = { GridItemSpan(maxLineSpan) }) {
            // The chips list each category once, in the order it first appears among the series.
            CategoryFilters(state.series.map { category(it, state.libraries) }.distinct(), "", pickCategory)
        }
        // With no matches the grid shows the empty state, and seriesItems then adds no tiles.
        if (shown.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { EmptyState("Sin resultados", "Actualiza la biblioteca o prueba otra búsqueda.") }
        seriesItems(shown, state, account, handlers, pickCategory)
    }
}

@Composable
fun LibraryScreen(
    state: LocalState,
    account: Account,
    demo: Boolean,
    library: Int,
    onLibrary: (Int) -> Unit,
    category: String,
    onCategory: (String) -> Unit,
    continueChapter: (Int) -> Unit,
    openDetail: (Series) -> Unit,
    toggleFollow: (Series) -> Unit,
    toggleRead: (Series) -> Unit,
    toggleReading: (Series) -> Unit,
    downloadUnread: (Series) -> Unit,
    updateOfflineScope: (Int, Boolean, Boolean) -> Unit,
    clearOfflineCache: () -> Unit,
    openDownloads: () -> Unit,
    browse: () -> Unit,
    openFavorites: () -> Unit,
    legacyNeedsReview: Boolean,
    workInfos: List<WorkInfo>,
) {
    // Lets the row and card objects below read the latest state, without building them again on
    // each change.
    val stateRef = rememberUpdatedState(state)
    // remember is keyed by the parent's value, so a new library from the caller resets the local
    // selection.
    val selectedLibrary = remember(library) { mutableIntStateOf(library) }
    val selectedCategory = remember(category) { mutableStateOf(category) }
    // Reports a local pick only when it differs from the caller's value. That way the caller's own
    // value is not sent back to it.
    LaunchedEffect(selectedLibrary.intValue) { if (selectedLibrary.intValue != library) onLibrary(selectedLibrary.intValue) }
    LaunchedEffect(selectedCategory.value) { if (selectedCategory.value != category) onCategory(selectedCategory.value) }
    val handlers = SeriesHandlers(openDetail, toggleFollow, toggleRead, toggleReading, downloadUnread)
    // Library 0 and category "" each mean no filter on that field.
    val shown = state.series.filter {
        (library == 0 || it.libraryId == library) && (category == "" || category(it, state.libraries).name == category)
    }
    val context = LocalContext.current
    val network = networkState(context)
    // lastReadAt > 0 leaves out chapters that were never opened. The first readable chapter under
    // LastReadDescending order becomes the "Continuar" entry.
    val last = state.chapters.values.filter { it.lastReadAt > 0 && it.readable }.sortedWith(LastReadDescending()).firstOrNull()
    LazyVerticalGrid(GridCells.Adaptive(150.dp), Modifier.fillMaxSize(), flingBehavior = displayFling()) {
        // Shared span for the header rows, which fill the whole grid line.
        val full = SpanLambda<Unit>({ scope, _ -> GridItemSpan(scope.maxLineSpan) }, listOf(Unit))
        item(span = { full(this, 0) }) { with(HomeLibraryRow(selectedLibrary, stateRef)) { Content() } }
        item(span = { full(this, 0) }) { with(HomeCategoryFilters(selectedCategory, stateRef)) { Content() } }
        item(span = { full(this, 0) }) {
            Row(Modifier.padding(horizontal = 8.dp)) {
                DisplayTextButton(openDownloads) { Text("Descargas") }
                DisplayTextButton(browse) { Text("Explorar") }
                DisplayTextButton(openFavorites) { Text("Favoritos") }
            }
        }
        if (legacyNeedsReview) item(span = { full(this, 0) }) {
            Text("Revisa tus favoritos: algunos vienen de una versión anterior.", Modifier.padding(12.dp))
        }
        if (last != null) item(span = { full(this, 0) }) {
            Column(Modifier.clickable { continueChapter(last.chapter.id) }.testTag("continue")) {
                Text("Continuar", Modifier.padding(start = 14.dp, top = 8.dp), fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
                // The card gets both the availability flag and the whole network state.
                ChapterCard(last, stateRef, repository(context), account, network.available, network).Content()
            }
        }
        if (shown.isEmpty()) item(span = { full(this, 0) }) {
            EmptyState("Nada por aquí", if (demo) "La demo solo tiene una serie." else "Cambia el filtro o actualiza la biblioteca.")
        }
        // A category tap on a tile writes the local selection, and the category effect above then
        // forwards it to onCategory.
        seriesItems(shown, state, account, handlers) { selectedCategory.value = it }
    }
}
