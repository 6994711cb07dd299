/*
 * Builds the personal area of the app: a row of section chips, with one section shown below it at
 * a time. The sections are favourites, read chapters, offline downloads, personal collections,
 * server shelves, pending progress and bookmarks, and backups. MineScreen picks the section from
 * personalStart and passes shared pieces to each section composable: the account's store, a
 * coroutine scope, a snackbar host and a notice line. Several actions run through homePerform,
 * which reports any failure on the snackbar. The downloads section keeps its own selection, busy
 * and removal states, and confirms every removal in one dialog that cancels WorkManager jobs by
 * the chapter tags Jobs builds. Backups, notes and diagnostics are text built from LocalState and
 * written through the storage access framework.
 */
package es.syritro.reader

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The semantics key that carries a unit's key on its checkbox. */
val UnitSemanticsKey = SemanticsPropertyKey<String>("UnitKey")

/** Bytes the series' downloads take on the phone. */
class OfflineWork(val bytes: Long)

/** Opens the series' units in the downloads list, or closes them. */
class SeriesClick(private val series: Series, private val seriesId: MutableState<Int?>, private val selection: MutableState<Set<String>>) : () -> Unit {
    // Tapping the series that is already open closes it. In either case the unit selection is
    // cleared.
    override fun invoke() {
        seriesId.value = if (seriesId.value == series.id) null else series.id
        selection.value = emptySet()
    }
}

class SeriesWorkToggle(private val series: Series, private val workSelection: MutableState<Set<Int>>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // Adds or removes this series in the set that "Borrar seleccionadas" reads when it builds
        // its removal list.
        workSelection.value = if (checked) workSelection.value + series.id else workSelection.value - series.id
    }
}

@Composable
fun FlowRowScope.SeriesActions(
    series: Series,
    state: LocalState,
    open: (Int) -> Unit,
    seriesId: MutableState<Int?>,
    downloadMore: (Series) -> Unit,
    available: List<ReadingUnit>,
    selection: MutableState<Set<String>>,
    busy: MutableState<Boolean>,
    removal: MutableState<Set<Int>>,
    queueOnly: MutableState<Boolean>,
) {
    // Takes the first readable unit that is not read yet. If every readable unit is read, it falls
    // back to the first readable one so "Leer" still opens something. With no readable unit at
    // all, the button is disabled.
    val next = available.firstOrNull { it.readable(state) && !isRead(it, state) } ?: available.firstOrNull { it.readable(state) }
    DisplayTextButton({ next?.let { open(it.firstChapterId(state)) } }, enabled = next != null) { Text("Leer") }
    DisplayTextButton(SeriesClick(series, seriesId, selection)) { Text(if (seriesId.value == series.id) "Ocultar" else "Ver ${unitsName(series, state.libraries)}") }
    DisplayTextButton({ downloadMore(series) }, enabled = !busy.value) { Text("Descargar no leídos") }
    DisplayTextButton({
        // Offers only chapters that have a stored record. A non-empty set opens the confirmation
        // dialog at the end of DownloadsSection. queueOnly = false makes that dialog delete the
        // downloads rather than only take them out of the queue.
        removal.value = available.flatMap { it.chapters }.map { it.id }.filter { state.chapters[it] != null }.toSet()
        queueOnly.value = false
    }, enabled = !busy.value) { Text("Borrar descargas") }
}

/** The unit's actions below its card. */
@Composable
fun ReadingUnit.QueueRowContent(
    local: LocalState,
    repo: Repository,
    account: Account,
    open: (Int) -> Unit,
    items: List<SavedChapter>,
    work: List<WorkInfo>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    confirmRemove: MutableState<Set<Int>>,
    queueOnly: MutableState<Boolean>,
) = FlowRow { UnitActions(this@QueueRowContent, local, repo, account, open, items, work, scope, busy, error, confirmRemove, queueOnly) }

/** Pauses a running download, or resumes it. */
fun downloadAction(scope: CoroutineScope, repo: Repository, account: Account, book: SavedChapter, active: Boolean, busy: MutableState<Boolean>, error: MutableState<String?>): () -> Unit = {
    scope.launch {
        // busy disables the other actions while this runs. runCatching catches any error first, so
        // busy is cleared again even after a failure.
        busy.value = true
        runCatching {
            if (active) {
                // Pausing cancels the chapter's job by its tag and keeps the pages already
                // fetched. It writes the current count with the flag set to true, as queue-only
                // removal does below.
                WorkManager.getInstance(repo.context).cancelAllWorkByTag(Jobs.downloadTag(account.key, book.chapter.id))
                repo.store(account.key).putDownloadProgress(book.chapter.id, book.downloadedPages, true)
            } else {
                // Resuming uses REPLACE, so any leftover job for the chapter is swapped for a new
                // one.
                repo.retryDownload(book.chapter.id, account, androidx.work.ExistingWorkPolicy.REPLACE)
            }
        }.onFailure { error.value = it.message }
        busy.value = false
    }
}

@Composable
fun DownloadLabel(active: Boolean) = Text(if (active) "Pausar" else "Reanudar")

fun CoroutineScope.homePerform(snackbar: SnackbarHostState, block: suspend () -> Unit) {
    // Returns at once, and errors never reach the caller. The snackbar shows the exception's
    // message, or its class name when there is no message.
    launch { runCatching { block() }.onFailure { snackbar.showSnackbar(it.message ?: it.javaClass.simpleName) } }
}

/**
 * Both helpers build their action and invoke it right away.
 */
fun keepLocalPosition(repository: Repository, account: Account, id: Int, scope: CoroutineScope, snackbar: SnackbarHostState) =
    ResolveAndSyncAction(repository, account, id, scope, snackbar).invoke()

fun discardLocalPosition(repository: Repository, account: Account, id: Int, scope: CoroutineScope, snackbar: SnackbarHostState) =
    ResolveAction(repository, account, id, scope, snackbar).invoke()

/** Sends this phone's bookmark over the server's. */
internal class ResolveLocalAction(
    val repository: Repository, val account: Account, val bookmark: Bookmark, val demo: Boolean, val scope: CoroutineScope, val snackbar: SnackbarHostState,
) : () -> Unit {
    // In demo the local bookmark is only removed from the store. Otherwise syncBookmarks is called
    // with force = true.
    override fun invoke() = scope.homePerform(snackbar) {
        if (demo) repository.store(account.key).update { it.copy(bookmarks = it.bookmarks - bookmark) }
        else repository.syncBookmarks(account.key, bookmark, force = true)
    }
}

/** Keeps the server's bookmark: the one on the phone is dropped. */
internal class ResolveRemoteAction(
    val repository: Repository, val account: Account, val bookmark: Bookmark, val demo: Boolean, val scope: CoroutineScope, val snackbar: SnackbarHostState,
) : () -> Unit {
    override fun invoke() = scope.homePerform(snackbar) {
        // Only removes the local entry. Nothing is sent to the server.
        repository.store(account.key).update { it.copy(bookmarks = it.bookmarks - bookmark) }
    }
}

/** Forgets a bookmark deletion still waiting to be sent. */
internal class DeleteBookmarkAction(val store: Store, val bookmark: Bookmark, val repository: Repository, val account: Account) : () -> Unit {
    /**
     * Runs directly rather than through homePerform, so a failure here does not appear on the
     * snackbar.
     */
    override fun invoke() = store.update { it.copy(bookmarks = it.bookmarks - bookmark) }
}

/** Bookmark card buttons' contents. */
internal object BookmarkButtonLabels {
    val keepLocal: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text("Conservar el de este móvil") }
    val useKavita: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text("Usar el de Kavita") }
    val discard: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text("Descartar") }
}

object Backups {
    /**
     * Encodes the whole LocalState together with the account key as JSON using the shared codec.
     * toByteArray and decodeToString both use UTF-8, so a written backup decodes back to the same
     * text. The stream is not closed here.
     */
    fun write(account: Account, state: LocalState, out: OutputStream) =
        out.write(codec.encodeToString(ReadingBackup.serializer(), ReadingBackup(accountKey = account.key, state = state)).toByteArray())

    /**
     * Reads the whole stream into memory before decoding. Malformed JSON makes decodeFromString
     * throw, and homePerform then shows that error.
     */
    fun read(input: InputStream): ReadingBackup = codec.decodeFromString(ReadingBackup.serializer(), input.readBytes().decodeToString())
}

/** The backup's reading record replaces the current one; downloads on the phone stay as they are. */
fun personalHubRestoreIo(store: Store, backup: ReadingBackup) = store.update { current ->
    backup.state.copy(
        chapters = current.chapters,
        pending = backup.state.pending.mapValues { it.value.copy(restored = true) },
        bookmarks = backup.state.bookmarks.map { it.copy(restored = true) },
    )
}

object Diagnostics {
    /**
     * Builds counts only, from the given state. A null refresh prints "normal" on the screen line.
     */
    fun report(state: LocalState, sdk: Int, version: String, refresh: String?): String = buildString {
        appendLine("Diagnóstico de Troop Reader $version · Android SDK $sdk")
        appendLine("Bibliotecas: ${state.libraries.size} · series: ${state.series.size} · seguidas: ${state.series.count { it.following == true }}")
        appendLine("Capítulos guardados: ${state.chapters.size} · completos: ${state.chapters.values.count { it.ready }} · en cola: ${state.downloadUnits.size}")
        appendLine("Progreso pendiente: ${state.pending.size} · conflictos: ${state.pending.values.count { it.conflict != null }} · marcadores: ${state.bookmarks.size}")
        // Lists each distinct download error once, however many chapters share it.
        state.chapters.values.mapNotNull { it.error }.distinct().forEach { appendLine("Error de descarga: $it") }
        appendLine("Pantalla: ${refresh ?: "normal"}")
    }
}

/** The bookmarks as Markdown, by series and chapter. */
fun notesMarkdown(state: LocalState): String = buildString {
    appendLine("# Notas")
    // Deleted bookmarks are left out. Grouping uses the saved chapter record, so bookmarks whose
    // chapter has no record share one group, headed "Lectura" and the first bookmark's chapter id.
    state.bookmarks.filter { !it.deleted }.groupBy { state.chapters[it.chapterId] }.forEach { (saved, marks) ->
        appendLine()
        appendLine("## ${saved?.series?.name ?: "Lectura"} · ${saved?.chapter?.label ?: marks.first().chapterId}")
        // pageNumber counts from zero, so page 0 prints as "Página 1".
        marks.sortedBy { it.pageNumber }.forEach { appendLine("- Página ${it.pageNumber + 1}: ${it.title}") }
    }
}

/**
 * Pairs of a section id and its chip label. The ids are the values personalStart takes, and any id
 * not matched in MineScreen's when shows the backup section.
 */
private val sections = listOf("favorites" to "Favoritos", "read" to "Leídos", "download" to "Descargas", "collections" to "Colecciones", "shelves" to "Kavita", "progress" to "Progreso", "backup" to "Copias")

@Composable
fun MineScreen(
    state: LocalState,
    account: Account,
    personalStart: String,
    onPersonalStart: (String) -> Unit,
    openChapter: (Int) -> Unit,
    openCategory: (String) -> Unit,
    openDetail: (Series) -> Unit,
    downloadSeries: (Series) -> Unit,
    toggleFollow: (Series) -> Unit,
    toggleRead: (Series) -> Unit,
    toggleReading: (Series) -> Unit,
    downloadUnread: (Series) -> Unit,
    updateOfflineScope: (Int, Boolean, Boolean) -> Unit,
    clearOfflineCache: () -> Unit,
    workInfos: List<WorkInfo>,
) {
    val context = LocalContext.current
    val repo = repository(context)
    // Remembered per account key, so the store is looked up again only when the account changes.
    val store = remember(account.key) { repo.store(account.key) }
    // Cards receive this State rather than the value, so callbacks created earlier still read the
    // latest state.
    val stateRef = rememberUpdatedState(state)
    val network = networkState(context)
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // A demo account is recognised only by its server URL.
    val demo = account.serverUrl == Demo.SERVER
    // A message that backup actions set, shown in green under the chips.
    val notice = remember { mutableStateOf<String?>(null) }
    val handlers = SeriesHandlers(openDetail, toggleFollow, toggleRead, toggleReading, downloadUnread)
    Box(Modifier.fillMaxSize()) {
        // The test tag carries the section id, so each section's list can be told apart.
        LazyColumn(Modifier.fillMaxSize().testTag("mine-$personalStart"), flingBehavior = displayFling()) {
            item {
                LazyRow(Modifier.padding(8.dp)) {
                    items(sections.size) { index ->
                        val (id, label) = sections[index]
                        FilterChip(personalStart == id, { onPersonalStart(id) }, { Text(label) }, Modifier.padding(end = 8.dp))
                    }
                }
                notice.value?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = Green) }
            }
            when (personalStart) {
                "favorites" -> favorites(state, account, handlers, openCategory)
                "read" -> {
                    // Only chapters opened at least once (lastReadAt > 0), sorted by
                    // LastReadDescending.
                    val read = state.chapters.values.filter { it.lastReadAt > 0 }.sortedWith(LastReadDescending())
                    if (read.isEmpty()) item { EmptyState("Aún no has leído nada", "Lo que leas aparecerá aquí.") }
                    // Keyed by chapter id, so rows keep their state when the order changes.
                    items(read.size, { read[it].chapter.id }) { index ->
                        Card(Modifier.fillMaxWidth().padding(8.dp).clickable { openChapter(read[index].chapter.id) }) {
                            ChapterCard(read[index], stateRef, repo, account, network.available, network).Content()
                        }
                    }
                }
                "download" -> item {
                    // The whole downloads section is a single lazy item, so it is composed in one
                    // piece rather than row by row.
                    DownloadsSection(state, repo, account, network, scope, openChapter, downloadSeries, updateOfflineScope, clearOfflineCache, workInfos)
                }
                "collections" -> item { Collections(state, store, openDetail) }
                "shelves" -> item { ServerShelvesSection(state, repo, account, demo, snackbar, openDetail) }
                "progress" -> {
                    // Pending progress entries come first, then bookmarks. The empty state appears
                    // only when both lists are empty.
                    val pending = state.pending.entries.toList()
                    if (pending.isEmpty() && state.bookmarks.isEmpty()) item { EmptyState("Todo sincronizado", "No hay cambios pendientes de enviar.") }
                    items(pending.size, { "p" + pending[it].key }) { index ->
                        Card(Modifier.fillMaxWidth().padding(8.dp)) {
                            PendingCardContent(pending[index].key, pending[index].value, scope, repo, account, stateRef, snackbar)
                        }
                    }
                    // Bookmarks get no key, so their rows are tracked by position.
                    items(state.bookmarks.size) { index ->
                        Card(Modifier.fillMaxWidth().padding(8.dp)) { BookmarkCardContent(state.bookmarks[index], scope, repo, account, demo, store, stateRef, snackbar).invoke(this) }
                    }
                }
                else -> item { BackupSection(repo, account, store, scope, snackbar, notice) }
            }
        }
        // Sits in the Box over the list rather than inside the LazyColumn, so it stays at the
        // bottom while the list scrolls.
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }
}

@Suppress("UNCHECKED_CAST")
private fun LazyListScope.favorites(state: LocalState, account: Account, handlers: SeriesHandlers, openCategory: (String) -> Unit) {
    // A favourite is a series that is followed or is in the READING category. Because filter walks
    // the series list, a series that is both still appears once.
    val followed = state.series.filter { it.following == true || it.id in state.reading.seriesFor(CategoryProgress.READING) }
    if (followed.isEmpty()) item { EmptyState("Sin favoritos", "Sigue una serie desde el catálogo.") }
    // The item key and content type come from the PersonalHub helpers built over the same list.
    // The cast lets the key helper act as the key lambda.
    items(followed.size, PersonalHubItemKeyAt({ (it as Series).id }, followed) as (Int) -> Any, PersonalHubItemContentTypeAt(PersonalHubNullItemKey, followed)) { index ->
        val series = followed[index]
        SeriesTile(series, state, account, handlers, openCategory)
        // Shows the chapters that the followed-series check flagged as new, and nothing when that
        // list is empty or missing.
        state.followed[series.id]?.unread?.takeIf { it.isNotEmpty() }?.let { fresh ->
            Text("Nuevos: " + fresh.joinToString { it.label }, Modifier.padding(horizontal = 12.dp), color = Green)
        }
    }
}

@Composable
private fun Collections(state: LocalState, store: Store, open: (Series) -> Unit) {
    // Non-null while the delete confirmation is open for that collection.
    val deleteCollection = remember { mutableStateOf<PersonalCollection?>(null) }
    Column {
        if (state.collections.isEmpty()) EmptyState("Sin colecciones", "Tus colecciones aparecerán aquí.")
        state.collections.forEach { collection ->
            Card(Modifier.fillMaxWidth().padding(8.dp)) { with(PersonalHubCardContent(state.series, collection, deleteCollection, open, store)) { Content() } }
        }
    }
    deleteCollection.value?.let { collection ->
        DisplayAlertDialog(
            onDismissRequest = { deleteCollection.value = null },
            title = { Text("Borrar «${collection.name}»") },
            text = { Text("Las series no se borran, solo la colección.") },
            confirmButton = {
                DisplayButton({
                    // Removes only the collection entry. The series stay in the library.
                    store.update { it.copy(collections = it.collections.filter { c -> c.id != collection.id }) }
                    deleteCollection.value = null
                }) { Text("Borrar") }
            },
            dismissButton = { DisplayTextButton({ deleteCollection.value = null }) { Text("Cancelar") } },
        )
    }
}

@Composable
private fun ServerShelvesSection(state: LocalState, repo: Repository, account: Account, demo: Boolean, snackbar: SnackbarHostState, open: (Series) -> Unit) {
    // The opened shelf as a pair of id and isCollection. The flag tells a reading list apart from
    // a collection that has the same id.
    val opened = remember { mutableStateOf<Pair<Int, Boolean>?>(null) }
    // Refreshes the shelves once per account key. Demo accounts skip the server.
    LaunchedEffect(account.key) { if (!demo) runCatching { Shelves.refresh(repo, account.key) }.onFailure { snackbar.showSnackbar(it.message ?: "Sin conexión") } }
    // Restarts whenever the opened shelf changes, loads that shelf's members, and returns early
    // when none is open.
    LaunchedEffect(opened.value) {
        val (id, collection) = opened.value ?: return@LaunchedEffect
        runCatching { Shelves.load(repo, account.key, id, collection) }.onFailure { snackbar.showSnackbar(it.message ?: "Sin conexión") }
    }
    val shelves = state.serverShelves
    Column(Modifier.padding(horizontal = 8.dp)) {
        if (shelves.readingLists.isEmpty() && shelves.collections.isEmpty()) EmptyState("Sin listas", "Las listas de lectura y colecciones de Kavita aparecerán aquí.")
        (shelves.readingLists.map { it to false } + shelves.collections.map { it to true }).forEach { (shelf, collection) ->
            DisplayTextButton({ opened.value = shelf.id to collection }) {
                Text((if (collection) "Colección · " else "Lista · ") + shelf.title, fontWeight = FontWeight.Bold)
            }
            if (opened.value == shelf.id to collection) {
                // A collection lists its member series directly. A reading list maps its items to
                // series known locally, dropping unknown ids and duplicates.
                val series = if (collection) shelves.members[shelf.id].orEmpty()
                else shelves.items[shelf.id].orEmpty().mapNotNull { item -> state.series.find { it.id == item.seriesId } }.distinct()
                series.forEach { DisplayTextButton({ open(it) }, Modifier.padding(start = 16.dp)) { Text(it.name) } }
                // Reading-list items are also printed in their stored order, numbered from order +
                // 1.
                shelves.items[shelf.id].orEmpty().takeIf { !collection }?.forEach { Text("${it.order + 1}. ${it.seriesName} · ${it.title}", Modifier.padding(start = 24.dp), style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
}

@Composable
private fun BackupSection(repo: Repository, account: Account, store: Store, scope: CoroutineScope, snackbar: SnackbarHostState, notice: MutableState<String?>) {
    // Captured during composition so the diagnostic export can use it.
    val refresh = LocalEinkRefresh.current
    val restore = remember { mutableStateOf<ReadingBackup?>(null) }
    // Every file action below goes through homePerform, so failures appear on the snackbar.
    fun run(block: suspend () -> Unit) = scope.homePerform(snackbar, block)
    // A null uri means the picker was cancelled, and nothing runs.
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri: Uri? ->
        uri?.let { run { personalHubExport(repo, it, account, store, notice) } }
    }
    val notes = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/markdown")) { uri: Uri? ->
        uri?.let { run { personalHubExportNotes(repo, it, store, notice) } }
    }
    val diagnostic = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri: Uri? ->
        uri?.let { run { personalHubDiagnostic(store, refresh, repo, it, notice) } }
    }
    // Opening and decoding happen on the IO dispatcher. The parsed backup only opens the
    // confirmation dialog and is not applied yet.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        uri?.let { run { restore.value = withContext(Dispatchers.IO) { repo.context.contentResolver.openInputStream(it)!!.use(Backups::read) } } }
    }
    Column(Modifier.padding(8.dp)) {
        DisplayTextButton({ export.launch("troop-reader-copia.json") }) { Text("Exportar copia") }
        DisplayTextButton({ notes.launch("troop-reader-notas.md") }) { Text("Exportar notas (Markdown)") }
        DisplayTextButton({ diagnostic.launch("troop-reader-diagnostico.txt") }) { Text("Exportar diagnóstico") }
        DisplayTextButton({ pick.launch(arrayOf("application/json", "*/*")) }) { Text("Restaurar copia") }
    }
    // The dialog is shown while a parsed backup waits for confirmation, and cancelling drops it.
    restore.value?.let { backup ->
        DisplayAlertDialog(
            onDismissRequest = { restore.value = null },
            title = { Text("Restaurar copia") },
            text = { Text("Se sustituirá tu progreso por el de la copia. Las descargas se conservan.") },
            confirmButton = { DisplayButton({ run { personalHubRestoreBackup(store, backup, restore, notice) } }) { Text("Restaurar") } },
            dismissButton = { DisplayTextButton({ restore.value = null }) { Text("Cancelar") } },
        )
    }
}

/** The offline library: by series, by unit, and the queue. */
@Composable
private fun DownloadsSection(
    state: LocalState,
    repo: Repository,
    account: Account,
    network: NetworkState,
    scope: CoroutineScope,
    open: (Int) -> Unit,
    downloadMore: (Series) -> Unit,
    updateOfflineScope: (Int, Boolean, Boolean) -> Unit,
    clearOfflineCache: () -> Unit,
    work: List<WorkInfo>,
) {
    // seriesId is the expanded series. selection holds the unit keys checked inside it,
    // workSelection the series checked for bulk deletion, and queueSelection the chapters checked
    // in the queue.
    val seriesId = remember { mutableStateOf<Int?>(null) }
    val selection = remember { mutableStateOf(setOf<String>()) }
    val workSelection = remember { mutableStateOf(setOf<Int>()) }
    val queueSelection = remember { mutableStateOf(setOf<Int>()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // The chapter ids awaiting confirmation. A non-empty set shows the dialog at the end, and
    // queueOnly chooses between unqueueing and deleting.
    val removal = remember { mutableStateOf(setOf<Int>()) }
    val queueOnly = remember { mutableStateOf(false) }
    val store = repo.store(account.key)
    // A chapter counts as kept when at least one of its pages is on the phone or it is still
    // queued.
    val kept = state.chapters.values.filter { it.downloadedPages > 0 || it.inQueue }
    // Series keep the order in which they first appear among kept chapters. When the library no
    // longer lists a series, the copy stored with its chapter is used.
    val series = kept.map { it.series.id }.distinct().map { id -> state.series.find { it.id == id } ?: kept.first { it.series.id == id }.series }
    Column(Modifier.padding(8.dp)) {
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (series.isEmpty()) EmptyState("Nada descargado", "Descarga tomos desde su ficha para leerlos sin conexión.")
        Row {
            DisplayTextButton(clearOfflineCache, enabled = kept.isNotEmpty() && !busy.value) { Text("Borrar todas las descargas") }
            DisplayTextButton({
                removal.value = kept.filter { it.series.id in workSelection.value }.map { it.chapter.id }.toSet()
                queueOnly.value = false
            }, enabled = workSelection.value.isNotEmpty()) { Text("Borrar seleccionadas") }
        }
        // Units are built from the cached volumes. With none cached, each kept chapter becomes its
        // own unit, keyed "c" plus its id.
        series.forEach { item ->
            val units = readingUnits(item, cachedVolumes(item, state), state.libraries)
                .ifEmpty { kept.filter { it.series.id == item.id }.map { ReadingUnit("c${it.chapter.id}", labelFor(it.chapter, item, state.libraries), listOf(it.chapter), CoverRef("chapter", it.chapter.id)) } }
            // Only units that contain at least one kept chapter are shown.
            val available = units.filter { unit -> unit.chapters.any { state.chapters[it.id]?.let { saved -> saved.downloadedPages > 0 || saved.inQueue } == true } }
            // Size on disk is the sum of the file lengths in each kept chapter's directory. A
            // missing directory makes listFiles return null, which counts as 0.
            val bytes = kept.filter { it.series.id == item.id }.sumOf { saved -> store.chapterDir(saved.chapter.id).listFiles().orEmpty().sumOf { it.length() } }
            Card(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                with(SeriesRowContent(seriesId, item, selection, repo, account, network.available, network.generation, workSelection, busy, available, state, OfflineWork(bytes), open, downloadMore, removal, queueOnly)) { Content() }
            }
            if (seriesId.value == item.id) {
                val visibility = state.offlineVisibility(item.id)
                Row {
                    FilterChip(!visibility.all, { updateOfflineScope(item.id, false, true) }, { Text("Solo sin leer") })
                    FilterChip(visibility.all, { updateOfflineScope(item.id, true, false) }, { Text("Todo") }, Modifier.padding(start = 8.dp))
                }
                available.forEach { unit ->
                    Card(Modifier.fillMaxWidth().padding(start = 16.dp, top = 4.dp)) {
                        OfflineLibraryCardContent(unit, repo, account, network.available, network.generation, item, selection, busy, state, open, work, scope, error, removal, queueOnly)
                    }
                }
            }
        }
        // The queue lists every kept chapter that is still inQueue, across all series.
        val queued = kept.filter { it.inQueue }
        if (queued.isNotEmpty()) Text("En cola", Modifier.padding(top = 12.dp), fontWeight = FontWeight.Bold)
        queued.forEach { book ->
            Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                with(ChapterCardContent(book, work, scope, repo, account, state, queueSelection, busy, error)) { Content() }
            }
        }
    }
    // One dialog serves three triggers: "Borrar descargas", "Borrar seleccionadas" and queue
    // removal. queueOnly picks the title and the action.
    if (removal.value.isNotEmpty()) DisplayAlertDialog(
        onDismissRequest = { removal.value = emptySet() },
        title = { Text(if (queueOnly.value) "Quitar de la cola" else "Borrar descargas") },
        text = { Text("${removal.value.size} capítulos") },
        confirmButton = {
            DisplayButton({
                val ids = removal.value
                // Jobs are cancelled first in both cases, before the stored record changes.
                ids.forEach { WorkManager.getInstance(repo.context).cancelAllWorkByTag(Jobs.downloadTag(account.key, it)) }
                // Queue-only keeps the pages already fetched and sets the flag to true. Ids
                // without a record are skipped.
                if (queueOnly.value) ids.forEach { id -> state.chapters[id]?.let { store.putDownloadProgress(id, it.downloadedPages, true) } }
                else repo.deleteUnit(ReadingUnit("", "", ids.mapNotNull { state.chapters[it]?.chapter }, CoverRef("series", 1)), account)
                // Clearing the set closes the dialog.
                removal.value = emptySet()
            }) { Text("Confirmar") }
        },
        dismissButton = { DisplayTextButton({ removal.value = emptySet() }) { Text("Cancelar") } },
    )
}
