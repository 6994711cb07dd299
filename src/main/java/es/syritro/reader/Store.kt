package es.syritro.reader

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** One account's LocalState, kept as JSON in its folder and offered as a flow. */
class Store(val root: File, private val api: () -> Api) {
    private val file = File(root.apply { mkdirs() }, "state.json")
    private val flow = MutableStateFlow(
        runCatching { codec.decodeFromString<LocalState>(file.readText()) }.getOrDefault(LocalState()),
    )
    val states: StateFlow<LocalState> = flow

    fun get(): LocalState = flow.value

    @Synchronized
    fun update(change: (LocalState) -> LocalState) {
        val next = change(flow.value)
        if (next == flow.value) return
        file.writeText(codec.encodeToString(LocalState.serializer(), next))
        flow.value = next
    }

    fun coverFile(seriesId: Int) = File(root, "covers/series-$seriesId.img").apply { parentFile?.mkdirs() }

    fun chapterDir(id: Int) = File(root, "chapters/$id").apply { mkdirs() }

    fun downloadedPage(id: Int, page: Int) = File(chapterDir(id), "$page.img")

    /** Records the series as the most recently opened one. */
    fun openSeries(series: Series) = update { it.copy(recent = (listOf(series.id) + (it.recent - series.id)).take(30)) }

    /** The position saved for this edition of the chapter; null after the chapter changed on the server. */
    fun imagePosition(id: Int): ImagePosition? {
        val state = get()
        val chapter = state.chapters[id]?.chapter ?: return null
        return state.positions[id]?.takeIf { it.edition.sameEdition(chapter) }
    }

    /** Keeps the page and fraction, and the page as local progress waiting to be sent. */
    fun recordImagePosition(id: Int, page: Int, fraction: Float) = update { state ->
        val saved = state.chapters[id] ?: return@update state
        val base = state.progress[id] ?: Progress(saved.chapter.volumeId, id, saved.chapter.pagesRead, saved.series.id, saved.series.libraryId)
        // A chapter already read stays read when it is opened again.
        val local = if (base.pageNum >= saved.chapter.pages) base else base.copy(pageNum = page)
        state.copy(
            positions = state.positions + (id to ImagePosition(page, fraction, saved.chapter)),
            chapters = state.chapters + (id to saved.copy(lastReadAt = System.currentTimeMillis())),
        ).withLocalProgress(local)
    }

    /** pages: pages on the phone so far; done: the chapter left the queue. */
    fun putDownloadProgress(id: Int, pages: Int, done: Boolean) = update { state ->
        val saved = state.chapters[id] ?: return@update state
        state.copy(chapters = state.chapters + (id to saved.copy(downloadedPages = pages, inQueue = !done, error = null)))
    }

    fun putOfflineVisibility(id: Int, all: Boolean, unread: Boolean) = update {
        it.copy(offline = it.offline + (id to OfflineVisibility(all, unread)))
    }

    fun putDownloadQueued(id: Int) = update { it.copy(downloadQueued = it.downloadQueued + id) }

    fun removeFromCollection(collectionId: String, seriesId: Int) = update { state ->
        state.copy(collections = state.collections.map { if (it.id == collectionId) it.copy(seriesIds = it.seriesIds - seriesId) else it })
    }

    /** Brings the reader policy from the server: Kavita's reader preferences of this user. */
    suspend fun syncFromServer() {
        val user = withContext(Dispatchers.IO) { cancellableApiCall { api().text("api/Account/refresh-account") } }
        val prefs = codec.parseToJsonElement(user).jsonObject["preferences"]!!.jsonObject
        val mode = prefs["readerMode"]?.jsonPrimitive?.int ?: 0
        val font = prefs["bookReaderFontSize"]?.jsonPrimitive?.intOrNull ?: 100
        update {
            it.copy(
                policy = it.policy.copy(
                    imageMode = if (mode == 2) "continuous" else if (prefs["layoutMode"]?.jsonPrimitive?.intOrNull == 2) "spread" else "fit",
                    fontSize = font * 16 / 100,
                ),
            )
        }
    }

    fun putConfigBackoffUntil(time: Long) = update { it.copy(configBackoffUntil = time) }
}

/** Local progress goes into Pending until a sync sends it. */
fun LocalState.withLocalProgress(local: Progress): LocalState {
    val id = local.chapterId
    val old = pending[id]
    val entry = old?.copy(local = local, revision = old.revision + 1, error = null)
        ?: Pending(base = progress[id] ?: local.copy(pageNum = 0), local = local)
    return copy(progress = progress + (id to local), pending = pending + (id to entry))
}
