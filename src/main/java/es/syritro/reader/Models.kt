package es.syritro.reader

import java.security.MessageDigest
import kotlinx.serialization.Serializable

/** A signed-in Kavita account; the password is never part of it. */
@Serializable
data class Account(
    val id: String,
    val name: String,
    val serverUrl: String,
    val apiKey: String,
    val mfaAdded: Boolean = false,
    val token: String = "",
    val refreshToken: String = "",
) {
    /** Stable per server and user: names the account's folder and tags its work. */
    val key: String
        get() = MessageDigest.getInstance("SHA-256").digest("${serverUrl.trimEnd('/')}|$name".toByteArray())
            .take(8).joinToString("") { "%02x".format(it) }
}

/** Kavita's SeriesDto, plus whether the user follows it (want to read). */
@Serializable
data class Series(
    val id: Int,
    val name: String,
    val libraryId: Int = 0,
    val pages: Int = 0,
    val pagesRead: Int = 0,
    val format: Int = 0,
    val following: Boolean? = null,
)

@Serializable
data class Volume(
    val id: Int,
    val seriesId: Int = 0,
    val name: String = "",
    val minNumber: Float = 0f,
    val chapters: List<Chapter> = emptyList(),
)

/** Kavita's ChapterDto, as much of it as the app reads. */
@Serializable
data class Chapter(
    val id: Int,
    val volumeId: Int = 0,
    val range: String = "",
    val minNumber: Float = 0f,
    val title: String = "",
    val titleName: String = "",
    val isSpecial: Boolean = false,
    val pages: Int = 0,
    val pagesRead: Int = 0,
    val format: Int = 0,
    val lastModifiedUtc: String = "",
) {
    val epub: Boolean get() = format == 3
    val label: String
        get() = titleName.ifBlank { if (epub || isSpecial) title.ifBlank { range } else "Capítulo ${range.ifBlank { title }}" }

    /** The same chapter with the same content: a rescan that changes pages or files is a new edition. */
    fun sameEdition(other: Chapter): Boolean = id == other.id && pages == other.pages && lastModifiedUtc == other.lastModifiedUtc
}

/** A chapter kept on the phone: its downloaded pages (or EPUB file) and its reading record. */
@Serializable
data class SavedChapter(
    val chapter: Chapter,
    val series: Series,
    val downloadedPages: Int = 0,
    val inQueue: Boolean = false,
    val error: String? = null,
    val lastReadAt: Long = 0,
) {
    val epub: Boolean get() = chapter.epub
    val ready: Boolean get() = chapter.pages > 0 && downloadedPages >= chapter.pages
    val readablePages: Int get() = downloadedPages.coerceAtMost(chapter.pages)
    val readable: Boolean get() = readablePages > 0
    val progress: Float get() = if (chapter.pages > 0) readablePages.toFloat() / chapter.pages else 0f
    val state: String
        get() = when {
            ready -> "Descargado"
            error != null -> "Error: $error"
            inQueue -> "Descargando · $readablePages/${chapter.pages}"
            else -> "En pausa · $readablePages/${chapter.pages}"
        }
}

/** Kavita's ProgressDto: pageNum equal to the chapter's pages means read. */
@Serializable
data class Progress(
    val volumeId: Int = 0,
    val chapterId: Int,
    val pageNum: Int,
    val seriesId: Int = 0,
    val libraryId: Int = 0,
    val bookScrollId: String? = null,
)

/** An EPUB text bookmark (Kavita's ptoc) saved on the phone and not yet in sync. */
@Serializable
data class Bookmark(
    val chapterId: Int = 0,
    val pageNumber: Int,
    val title: String,
    val bookScrollId: String? = null,
    val deleted: Boolean = false,
    val conflict: Boolean = false,
    val error: String? = null,
    val restored: Boolean = false,
)

@Serializable
data class ReadingSettings(
    val fontSize: Int = 16,
    val displayStyle: String = "normal",
    val imageMode: String = "fit",
    val pageAnimation: String = "slide",
)

@Serializable
data class ReadingDay(val millis: Long = 0, val pages: Int = 0)

@Serializable
data class Settings(
    val preferLocalChanges: Boolean = false,
    val wifiOnly: Boolean = true,
)

enum class CategoryProgress { READING }

/** Series ids per progress category. */
@Serializable
data class ReadingLists(val categories: Map<CategoryProgress, Set<Int>> = emptyMap()) {
    fun seriesFor(category: CategoryProgress): Set<Int> = categories[category].orEmpty()
}

/** A series' follow marks as older versions kept them: one set of series per library. */
@Serializable
data class LegacyCollection(val libraries: Map<Int, Set<Int>> = emptyMap()) {
    fun seriesFor(library: Int): Set<Int> = libraries[library].orEmpty()
}

@Serializable
data class LegacyMigration(val needsReview: Boolean = false, val evidenceAt: Long = 0)

@Serializable
data class OfflineVisibility(val all: Boolean = false, val unread: Boolean = true)

/** Chapters to download, and read chapters whose progress alone is kept. */
data class OfflinePlan(val units: List<Pair<Series, Chapter>>, val progressOnly: List<Pair<Series, Chapter>>)

/** What a batch queued (chapter ids) and what failed (chapter id to reason). */
data class DownloadBatch(val downloadUnits: List<Int> = emptyList(), val errors: Map<Int, String> = emptyMap()) {
    val queued: Int get() = downloadUnits.size
}

/** A server reading list or collection (Kavita's ReadingListDto / AppUserCollectionDto). */
@Serializable
data class ServerShelf(val id: Int, val title: String, val itemCount: Int = 0)

@Serializable
data class ServerListItem(
    val id: Int,
    val order: Int = 0,
    val chapterId: Int = 0,
    val seriesId: Int = 0,
    val seriesName: String = "",
    val title: String = "",
)

@Serializable
data class ServerShelves(
    val readingLists: List<ServerShelf> = emptyList(),
    val collections: List<ServerShelf> = emptyList(),
    val refreshedAt: Long = 0,
    val members: Map<Int, List<Series>> = emptyMap(),
    val items: Map<Int, List<ServerListItem>> = emptyMap(),
)

/** Everything the app keeps for one account. */
@Serializable
data class LocalState(
    val libraries: List<Library> = emptyList(),
    val series: List<Series> = emptyList(),
    val volumes: Map<Int, List<Volume>> = emptyMap(),
    val chapters: Map<Int, SavedChapter> = emptyMap(),
    val progress: Map<Int, Progress> = emptyMap(),
    val pending: Map<Int, Pending> = emptyMap(),
    val bookmarks: List<Bookmark> = emptyList(),
    val positions: Map<Int, ImagePosition> = emptyMap(),
    val settings: Settings = Settings(),
    val policy: ReadingSettings = ReadingSettings(),
    val policyUnlocked: Boolean = false,
    val configBackoffUntil: Long = 0,
    val reading: ReadingLists = ReadingLists(),
    val legacyCollections: Map<Int, LegacyCollection> = emptyMap(),
    val legacyMigration: LegacyMigration = LegacyMigration(),
    val collections: List<PersonalCollection> = emptyList(),
    val serverShelves: ServerShelves = ServerShelves(),
    val followed: Map<Int, FollowedSeries> = emptyMap(),
    val offline: Map<Int, OfflineVisibility> = emptyMap(),
    val downloadQueued: Set<Int> = emptySet(),
    val stats: ReadingStats = ReadingStats(),
    val smartDownloads: SmartDownloads = SmartDownloads(),
    val recent: List<Int> = emptyList(),
    val coverRevision: Int = 0,
) {
    /** Chapters waiting in the download queue. */
    val downloadUnits: List<Int> get() = chapters.values.filter { it.inQueue }.map { it.chapter.id }

    fun readerSettings(seriesId: Int): ReadingSettings = policy

    fun isRead(chapter: Chapter): Boolean =
        (progress[chapter.id]?.pageNum ?: chapter.pagesRead) >= chapter.pages && chapter.pages > 0

    /** A chapter can be opened once some of its pages (or its EPUB) are on the phone. */
    fun playable(chapter: Chapter): Boolean = chapters[chapter.id]?.readable == true

    fun offlineVisibility(seriesId: Int): OfflineVisibility = offline[seriesId] ?: OfflineVisibility()

    fun downloadPlan(account: Account, series: Series): OfflinePlan = offlinePlanForFollowed(account, listOf(series))

    /** Per series, its chapters not yet on the phone, read ones only when the scope covers all. */
    fun offlinePlanForFollowed(account: Account, followed: List<Series>): OfflinePlan {
        val all = followed.flatMap { series -> volumes[series.id].orEmpty().flatMap { it.chapters }.map { series to it } }
            .filter { (_, chapter) -> chapters[chapter.id]?.ready != true }
        val (read, unread) = all.partition { isRead(it.second) }
        val units = unread + read.filter { offlineVisibility(it.first.id).all }
        return OfflinePlan(units, read - units.toSet())
    }

    fun queuedUnitChapterIds(unit: ReadingUnit): Set<Int> =
        unit.chapters.filter { chapters[it.id]?.inQueue == true }.map { it.id }.toSet()
}
