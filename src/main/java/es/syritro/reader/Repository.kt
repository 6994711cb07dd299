package es.syritro.reader

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable
private data class Accounts(val active: String? = null, val accounts: List<Account> = emptyList())

private var shared: Repository? = null

/** The app's one Repository, shared by the activity and the workers. */
@Synchronized
fun repository(context: Context): Repository =
    shared?.takeIf { it.context == context.applicationContext } ?: Repository(context.applicationContext).also { shared = it }

/** Accounts, their stores and the server calls behind every job. */
class Repository(val context: Context) {
    private val accountsFile = File(context.filesDir, "accounts.json")
    private val stores = mutableMapOf<String, Store>()

    private fun accounts(): Accounts = runCatching { codec.decodeFromString<Accounts>(accountsFile.readText()) }.getOrDefault(Accounts())

    private fun saveAccounts(accounts: Accounts) = accountsFile.writeText(codec.encodeToString(Accounts.serializer(), accounts))

    fun active(): Account? = accounts().let { all -> all.accounts.find { it.key == all.active } }

    private fun account(key: String): Account = accounts().accounts.first { it.key == key }

    /** Stores the account (never a password) and makes it the active one. */
    @Synchronized
    fun addAccount(account: Account) = saveAccounts(Accounts(account.key, accounts().accounts.filter { it.key != account.key } + account))

    /** Deletes the stored credentials of the account and ends its queued work; its downloads stay in its folder. */
    @Synchronized
    fun removeAccount(account: Account) = accounts().let { all ->
        WorkManager.getInstance(context).cancelAllWorkByTag(account.key)
        saveAccounts(Accounts(all.active.takeIf { it != account.key }, all.accounts.filter { it.key != account.key }))
    }

    /** The sign-in steps of the login screen: Kavita's login, the session's keys, the account stored. */
    suspend fun login(server: String, user: String, password: String): Account {
        val account = Account(id = "", name = user, serverUrl = server.trim(), apiKey = "", mfaAdded = true)
        val session = Api.login(account, password)
        val logged = account.copy(apiKey = session.apiKey, token = session.token, refreshToken = session.refreshToken)
        addAccount(logged)
        return logged
    }

    fun loginDemo(): Account {
        Demo.install(context)
        return active()!!
    }

    @Synchronized
    fun store(key: String): Store = stores.getOrPut(key) { Store(File(context.filesDir, "accounts/$key")) { api(key) } }

    fun api(key: String): Api = Api(account(key))

    private val Account.demo get() = serverUrl == Demo.SERVER

    /** Libraries, series and the want-to-read marks from the server into the account's store. */
    suspend fun refreshCatalog(account: Account) = withContext(Dispatchers.IO) {
        val api = api(account.key)
        val filter = """{"statements":[],"combination":1,"sortOptions":{"sortField":1,"isAscending":true},"limitTo":0}"""
        val libraries = cancellableApiCall { codec.decodeFromString<List<Library>>(api.text("api/Library/libraries")) }
        val series = cancellableApiCall { codec.decodeFromString<List<Series>>(api.text("api/Series/all-v2?pageNumber=1&pageSize=0", filter)) }
        val wanted = cancellableApiCall { codec.decodeFromString<List<Series>>(api.text("api/want-to-read/v2?pageNumber=1&pageSize=0", filter)) }
            .map { it.id }.toSet()
        store(account.key).update { state ->
            state.copy(libraries = libraries, series = series.map { it.copy(following = it.id in wanted) })
        }
    }

    /** The series' volumes with their chapters, from the server, kept as its cache. */
    suspend fun loadVolumes(account: Account, series: Series): List<Volume> {
        if (account.demo) return store(account.key).get().volumes[series.id].orEmpty()
        val volumes = cancellableApiCall {
            codec.decodeFromString<List<Volume>>(api(account.key).text("api/Series/volumes?seriesId=${series.id}"))
        }
        store(account.key).update { state ->
            // Chapters already on the phone take the newest metadata, keeping their pages.
            val fresh = volumes.flatMap { it.chapters }.associateBy { it.id }
            state.copy(
                volumes = state.volumes + (series.id to volumes),
                chapters = state.chapters.mapValues { (id, saved) -> fresh[id]?.let { saved.copy(chapter = it) } ?: saved },
            )
        }
        return volumes
    }

    /** Follows or unfollows (Kavita's want to read); true when the series is followed now. */
    suspend fun toggleFollow(account: Account, series: Series): Boolean {
        val store = store(account.key)
        val now = store.get().series.find { it.id == series.id }?.following != true
        if (!account.demo) cancellableApiCall {
            api(account.key).text("api/want-to-read/${if (now) "add-series" else "remove-series"}", """{"seriesIds":[${series.id}]}""")
        }
        store.update { state ->
            state.copy(
                series = state.series.map { if (it.id == series.id) it.copy(following = now) else it },
                followed = if (now) state.followed + (series.id to (state.followed[series.id] ?: FollowedSeries(series.copy(following = true))))
                else state.followed - series.id,
            )
        }
        return now
    }

    /** Marks every chapter of the series read, or unread when all already are. */
    suspend fun toggleRead(account: Account, series: Series) {
        val chapters = loadVolumes(account, series).flatMap { it.chapters }
        val state = store(account.key).get()
        val read = chapters.isNotEmpty() && chapters.all { state.isRead(it) }
        if (!account.demo) cancellableApiCall {
            api(account.key).text("api/Reader/${if (read) "mark-unread" else "mark-read"}", """{"seriesId":${series.id}}""")
        }
        store(account.key).update { current ->
            current.copy(progress = current.progress + chapters.associate { chapter ->
                chapter.id to Progress(chapter.volumeId, chapter.id, if (read) 0 else chapter.pages, series.id, series.libraryId)
            }, pending = current.pending - chapters.map { it.id }.toSet())
        }
    }

    /** Adds the series to "reading" or takes it out; true when it is in now. */
    fun toggleReading(account: Account, series: Series): Boolean {
        var now = false
        store(account.key).update { state ->
            val reading = state.reading.seriesFor(CategoryProgress.READING)
            now = series.id !in reading
            state.copy(reading = ReadingLists(state.reading.categories + (CategoryProgress.READING to if (now) reading + series.id else reading - series.id)))
        }
        return now
    }

    /** Queues the unread chapters not yet on the phone; returns their ids. */
    suspend fun downloadUnread(account: Account, series: Series): List<Int> {
        val state = store(account.key).get()
        val chapters = loadVolumes(account, series).flatMap { it.chapters }.filter { !state.isRead(it) && state.chapters[it.id]?.ready != true }
        return queue(account, chapters.map { series to it }, ExistingWorkPolicy.KEEP)
    }

    suspend fun downloadUnreadSeries(account: Account, series: Series) = DownloadBatch(downloadUnread(account, series))

    /** Asks the server to prepare each chapter (chapter-info), then queues the prepared ones. */
    suspend fun prepareBatch(key: String, series: Series, chapters: List<Chapter>, progress: (Int, Int) -> Unit): DownloadBatch {
        val account = account(key)
        val errors = mutableMapOf<Int, String>()
        val prepared = chapters.filter { chapter ->
            account.demo || runCatching { cancellableApiCall { api(key).text("api/Reader/chapter-info?chapterId=${chapter.id}") } }
                .onFailure { errors[chapter.id] = it.message ?: it.javaClass.simpleName }.isSuccess
        }
        return DownloadBatch(executeOfflineSnapshot(this, account, prepared.map { series to it }, progress, !account.demo), errors)
    }

    /** Keeps each chapter on the phone and starts its download job; returns the ids queued. */
    fun queue(account: Account, chapters: List<Pair<Series, Chapter>>, policy: ExistingWorkPolicy): List<Int> {
        val store = store(account.key)
        val todo = chapters.filter { (_, chapter) -> store.get().chapters[chapter.id]?.ready != true }
        store.update { state ->
            state.copy(chapters = state.chapters + todo.associate { (series, chapter) ->
                chapter.id to (state.chapters[chapter.id]?.copy(chapter = chapter, inQueue = true, error = null) ?: SavedChapter(chapter, series, inQueue = true))
            })
        }
        if (!account.demo) todo.forEach { Jobs.download(context, account, it.second.id, policy) }
        return todo.map { it.second.id }
    }

    fun retryDownload(chapterId: Int, account: Account, policy: ExistingWorkPolicy) {
        val saved = store(account.key).get().chapters[chapterId] ?: return
        queue(account, listOf(saved.series to saved.chapter), policy)
    }

    /** Removes the unit's downloaded files and their states; the reading record stays. */
    fun deleteUnit(unit: ReadingUnit, account: Account) = forget(account, unit.chapters.map { it.id }.toSet())

    suspend fun clearOfflineCache(account: Account) = withContext(Dispatchers.IO) {
        forget(account, store(account.key).get().chapters.keys)
        store(account.key).update { it.copy(downloadQueued = emptySet()) }
    }

    private fun forget(account: Account, ids: Set<Int>) {
        val store = store(account.key)
        ids.forEach { id ->
            WorkManager.getInstance(context).cancelAllWorkByTag(Jobs.downloadTag(account.key, id))
            store.chapterDir(id).deleteRecursively()
        }
        store.update { state ->
            state.copy(chapters = state.chapters.mapValues { (id, saved) -> if (id in ids) saved.copy(downloadedPages = 0, inQueue = false, error = null) else saved })
        }
    }

    /** Notes when the offline scope last changed with read chapters kept as progress only. */
    fun updateMigrationEvidence() {
        val account = active() ?: return
        store(account.key).update { it.copy(legacyMigration = it.legacyMigration.copy(evidenceAt = System.currentTimeMillis())) }
    }

    fun setPolicyUnlocked(account: Account, unlocked: Boolean) = store(account.key).update { it.copy(policyUnlocked = unlocked) }

    /** Settles a progress conflict: keepLocal sends this phone's position next, else Kavita's is taken. */
    fun resolve(key: String, id: Int, keepLocal: Boolean) = store(key).update { state ->
        val pending = state.pending[id] ?: return@update state
        val remote = pending.conflict ?: return@update state
        if (keepLocal) state.copy(pending = state.pending + (id to pending.copy(base = remote, conflict = null, error = null)))
        else state.copy(progress = state.progress + (id to remote), pending = state.pending - id)
    }

    /**
     * Sends local progress not yet on the server, takes the server's for the saved chapters, and
     * turns a chapter changed on both sides into a conflict, unless local changes are preferred and it was not restored.
     */
    suspend fun sync(key: String) {
        val account = account(key)
        if (account.demo) return
        val api = api(key)
        val store = store(key)
        fun remote(id: Int) = codec.decodeFromString<Progress>(api.text("api/Reader/get-progress?chapterId=$id"))
        for ((id, pending) in store.get().pending) {
            if (pending.conflict != null) continue
            val server = cancellableApiCall { remote(id) }
            if (server.pageNum != pending.base.pageNum && server.pageNum != pending.local.pageNum && !(store.get().settings.preferLocalChanges && !pending.restored)) {
                store.update { it.copy(pending = it.pending + (id to pending.copy(conflict = server))) }
                continue
            }
            cancellableApiCall { api.text("api/Reader/progress", codec.encodeToString(Progress.serializer(), pending.local)) }
            // A position recorded while this was sent stays pending for the next sync.
            store.update { state -> if (state.pending[id]?.revision == pending.revision) state.copy(pending = state.pending - id) else state }
        }
        for (id in store.get().chapters.keys) {
            val server = cancellableApiCall { remote(id) }.takeIf { it.chapterId == id } ?: continue
            store.update { state -> if (id in state.pending) state else state.copy(progress = state.progress + (id to server)) }
        }
        syncBookmarks(key)
    }

    /** Sends bookmarks saved on the phone (Kavita's ptoc); one that differs on the server is a conflict. */
    suspend fun syncBookmarks(key: String, only: Bookmark? = null, force: Boolean = false) {
        val api = api(key)
        val store = store(key)
        for (bookmark in store.get().bookmarks.filter { only == null || it == only }) {
            val chapter = store.get().chapters[bookmark.chapterId] ?: continue
            val result = runCatching {
                val remote = codec.decodeFromString<List<Bookmark>>(cancellableApiCall { api.text("api/Reader/ptoc?chapterId=${bookmark.chapterId}") })
                val same = remote.filter { it.pageNumber == bookmark.pageNumber }
                if (bookmark.deleted) same.filter { it.title == bookmark.title }.forEach {
                    cancellableApiCall { api.text("api/Reader/ptoc?chapterId=${bookmark.chapterId}&pageNum=${it.pageNumber}&title=${java.net.URLEncoder.encode(it.title, "UTF-8")}", null, "DELETE") }
                } else if (same.none { it.title == bookmark.title }) {
                    if (same.isNotEmpty() && !force && !(store.get().settings.preferLocalChanges && !bookmark.restored)) return@runCatching false
                    val body = buildJsonObject {
                        put("chapterId", bookmark.chapterId)
                        put("volumeId", chapter.chapter.volumeId)
                        put("seriesId", chapter.series.id)
                        put("libraryId", chapter.series.libraryId)
                        put("pageNumber", bookmark.pageNumber)
                        put("title", bookmark.title)
                        put("bookScrollId", bookmark.bookScrollId)
                    }
                    cancellableApiCall { api.text("api/Reader/create-ptoc", body.toString()) }
                }
                true
            }
            store.update { state ->
                state.copy(bookmarks = state.bookmarks.mapNotNull {
                    when {
                        it != bookmark -> it
                        result.getOrNull() == true -> null
                        result.isSuccess -> it.copy(conflict = true, error = "El marcador es distinto en Kavita")
                        else -> it.copy(error = result.exceptionOrNull()?.message)
                    }
                })
            }
        }
    }
}

/** The demo account: a small local library of real page images, with no server. */
object Demo {
    const val SERVER = "https://demo.invalid"

    fun install(context: Context) {
        val repo = repository(context)
        val account = Account(id = "demo", name = "demo", serverUrl = SERVER, apiKey = "")
        val store = repo.store(account.key)
        val library = Library(1, "Demo", 0)
        val series = Series(1, "Ruta de prueba", library.id, 6, 0)
        val chapters = (1..2).map { Chapter(it, 1, "$it", it.toFloat(), pages = 3) }
        chapters.forEach { chapter ->
            (0 until chapter.pages).forEach { page ->
                context.assets.open("demo/${chapter.id}-$page.png").use { input ->
                    store.downloadedPage(chapter.id, page).outputStream().use { input.copyTo(it) }
                }
            }
        }
        store.update {
            it.copy(
                libraries = listOf(library),
                series = listOf(series),
                volumes = mapOf(series.id to listOf(Volume(1, series.id, "1", 1f, chapters))),
                chapters = chapters.associate { chapter -> chapter.id to SavedChapter(chapter, series, chapter.pages) },
            )
        }
        repo.addAccount(account)
    }
}
