/*
 * Schedules the app's background work with WorkManager and holds the workers and helper routines
 * that this work runs. Each request is tagged with the account key and carries it as "account" in
 * its input data, and workers use that key to find the store through repository(...). The sync job
 * is unique per account and replaces a pending run. The followed-series check is a unique periodic
 * job that keeps an existing schedule. Chapter downloads are unique per account and chapter and
 * use the caller's policy. Network constraints are read from the stored settings when a request is
 * built, so a later change to wifi-only affects only new requests.
 */
package es.syritro.reader

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The app's background work, each job tagged with its account's key. */
object Jobs {
    /**
     * This string serves both as the unique work name and as a tag. The same value therefore
     * deduplicates a chapter's download and lets the downloads screen cancel it with
     * cancelAllWorkByTag.
     */
    fun downloadTag(key: String, chapterId: Int) = "download-$key-$chapterId"

    /** The account's progress sync (one at a time), and its periodic check of followed series. */
    fun sync(context: Context, key: String) {
        // CONNECTED accepts any network, metered or not.
        val online = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        val work = WorkManager.getInstance(context)
        // REPLACE cancels a queued or running sync of this account and enqueues this one in its
        // place.
        work.enqueueUniqueWork(
            "sync-$key", ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<SyncWorker>().setConstraints(online).addTag(key).setInputData(workDataOf("account" to key)).build(),
        )
        // KEEP leaves an existing periodic schedule untouched, so calling sync again does not
        // restart the six-hour period.
        work.enqueueUniquePeriodicWork(
            "followed-$key", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<FollowedWorker>(6, TimeUnit.HOURS).setConstraints(online).addTag(key)
                .setInputData(workDataOf("account" to key)).build(),
        )
    }

    fun download(context: Context, account: Account, chapterId: Int, policy: ExistingWorkPolicy) {
        // The store is read synchronously while the request is built. Wifi-only maps to UNMETERED,
        // and otherwise any connection will do.
        val wifiOnly = repository(context).store(account.key).get().settings.wifiOnly
        val network = Constraints.Builder().setRequiredNetworkType(if (wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED).build()
        // The first tag is the account key and the second is the chapter tag, which matches the
        // unique name.
        WorkManager.getInstance(context).enqueueUniqueWork(
            downloadTag(account.key, chapterId), policy,
            OneTimeWorkRequestBuilder<DownloadWorker>().setConstraints(network).addTag(account.key).addTag(downloadTag(account.key, chapterId))
                .setInputData(workDataOf("account" to account.key, "chapter" to chapterId)).build(),
        )
    }

    /** Prepares the chapter after the one just finished, when smart downloads are on. */
    fun smartNext(context: Context, key: String, chapterId: Int) {
        // The account's smartDownloads settings decide whether anything is queued and on which
        // kind of network.
        val smart = repository(context).store(key).get().smartDownloads
        if (!smart.enabled) return
        val network = Constraints.Builder().setRequiredNetworkType(if (smart.wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED).build()
        // This is a plain enqueue, not unique work, so each call adds another request.
        WorkManager.getInstance(context).enqueue(
            OneTimeWorkRequestBuilder<SmartNextWorker>().setConstraints(network).addTag(key)
                .setInputData(workDataOf("account" to key, "chapter" to chapterId)).build(),
        )
    }
}

class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Missing input is a permanent failure. Any exception from sync asks for a retry with
        // WorkManager's backoff, and no attempt limit is set here.
        val key = inputData.getString("account") ?: return Result.failure()
        return runCatching { repository(applicationContext).sync(key) }.fold({ Result.success() }, { Result.retry() })
    }
}

/** Fetches one chapter: its pages one by one (readable as they arrive), or its EPUB file. */
class DownloadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val key = inputData.getString("account") ?: return Result.failure()
        // Defaults to 0 when the key is absent. A chapter id with no stored record then fails at
        // the lookup below.
        val id = inputData.getInt("chapter", 0)
        val repo = repository(applicationContext)
        val store = repo.store(key)
        // Only chapters already recorded in the store can be fetched. The saved record decides
        // between EPUB and page images.
        val saved = store.get().chapters[id] ?: return Result.failure()
        val api = repo.api(key)
        // Only IOException is handled here. Any other exception propagates out of doWork.
        return try {
            if (saved.epub) {
                val bytes = cancellableApiCall { api.bytes("api/Download/chapter?chapterId=$id") }
                File(store.chapterDir(id), "book.epub").writeBytes(bytes)
                // An EPUB is marked done with the chapter's full page count, so its progress reads
                // as complete.
                store.putDownloadProgress(id, saved.chapter.pages, true)
            } else {
                cancellableApiCall { api.text("api/Reader/chapter-info?chapterId=$id") }
                // Resumes from downloadedPages, so a retried or resumed job skips pages already
                // written. For example, with pages = 10 and downloadedPages = 4 it fetches pages 4
                // through 9.
                for (page in saved.downloadedPages until saved.chapter.pages) {
                    val bytes = cancellableApiCall { api.bytes("api/Reader/image?chapterId=$id&page=$page") }
                    store.downloadedPage(id, page).writeBytes(bytes)
                    // Progress is stored after every page, so each page can be read as soon as it
                    // arrives. The flag turns true only with the last page, when 9 + 1 == 10.
                    store.putDownloadProgress(id, page + 1, page + 1 == saved.chapter.pages)
                }
            }
            Result.success()
        } catch (error: java.io.IOException) {
            // Writes the message onto the latest stored record. If that record is gone, it falls
            // back to the record read at the start.
            store.update { state -> state.copy(chapters = state.chapters + (id to (state.chapters[id] ?: saved).copy(error = error.message))) }
            // runAttemptCount starts at 0, so there are three attempts in total: two retries, then
            // failure.
            if (runAttemptCount < 2) Result.retry() else Result.failure()
        }
    }
}

/** New chapters of followed series, and the next chapter prepared after one is finished. */
object DiscoveryJobs {
    /**
     * Does nothing when there is no active account. The key passed in selects the store, while the
     * active account is the one used to load volumes.
     */
    suspend fun check(repo: Repository, key: String) {
        val account = repo.active() ?: return
        val store = repo.store(key)
        // Followed series come from a snapshot. Each one is loaded and written back on its own, so
        // a failure on one series only records its error and the loop goes on.
        for (series in store.get().series.filter { it.following == true }) {
            val old = store.get().followed[series.id] ?: FollowedSeries(series)
            // The first successful check only records the known ids and leaves fresh empty, so a
            // newly followed series does not flag its whole back catalogue. Later checks flag
            // chapters whose ids are new and unread. For example, known {1, 2} and loaded {1, 2,
            // 3} with 3 unread gives fresh [3]. checkedAt is stamped on success and on failure
            // alike.
            val next = runCatching { repo.loadVolumes(account, series).flatMap { it.chapters } }.fold({ chapters ->
                val state = store.get()
                val fresh = if (old.initialized) chapters.filter { it.id !in old.known && !state.isRead(it) } else emptyList()
                // unread keeps earlier fresh chapters but drops any read since. known is replaced
                // by the current list, so ids that disappear from the server also leave it.
                old.copy(series = series, known = chapters.map { it.id }.toSet(), initialized = true, unread = (old.unread + fresh).filter { !state.isRead(it) }, error = null)
            }, { old.copy(error = it.message) }).copy(checkedAt = System.currentTimeMillis())
            // Each series is saved as soon as it is checked, rather than all of them at the end.
            store.update { it.copy(followed = it.followed + (series.id to next)) }
        }
    }

    suspend fun prepareNext(repo: Repository, key: String, chapterId: Int) {
        val store = repo.store(key)
        val state = store.get()
        val saved = state.chapters[chapterId] ?: return
        if (!state.smartDownloads.enabled) return
        val chapters = state.volumes[saved.series.id].orEmpty().flatMap { it.chapters }
        // At the last chapter of the cached volumes, getOrNull returns null and nothing is queued.
        val next = chapters.getOrNull(chapters.indexOfFirst { it.id == chapterId } + 1) ?: return
        // Pages are counted at 1 MiB at most each against the size limit.
        if (next.pages > state.smartDownloads.limitMiB) return
        // Queues only when the active account is the one for this key, and passes KEEP as the work
        // policy.
        repo.queue(repo.active()?.takeIf { it.key == key } ?: return, listOf(saved.series to next), ExistingWorkPolicy.KEEP)
    }
}

/** Queues the plan's chapters (each reported through progress); offline they wait in the queue. */
fun executeOfflineSnapshot(
    repo: Repository,
    account: Account,
    units: List<Pair<Series, Chapter>>,
    progress: (Int, Int) -> Unit,
    online: Boolean,
): List<Int> {
    // Returns the ids that repo.queue reports as queued. progress then receives each id with its
    // stored page count, or 0 for a chapter without a record.
    val queued = repo.queue(account, units, ExistingWorkPolicy.KEEP)
    queued.forEach { id -> progress(id, repo.store(account.key).get().chapters[id]?.downloadedPages ?: 0) }
    return queued
}

/** Fetches the series' cover in the background so the offline library shows it. */
fun opportunisticOfflineCover(scope: CoroutineScope, repo: Repository, account: Account, series: Series, demo: Boolean) {
    // Demo accounts make no request.
    if (demo) return
    scope.launch {
        // Any failure is dropped silently and nothing is reported.
        runCatching {
            val bytes = cancellableApiCall { repo.api(account.key).bytes(CoverRef("series", series.id).path) }
            val store = repo.store(account.key)
            store.coverFile(series.id).writeBytes(bytes)
            // Incrementing coverRevision changes the state, so views that show the cover file see
            // a new value and can reload it.
            store.update { it.copy(coverRevision = it.coverRevision + 1) }
        }
    }
}

/**
 * Builds a callback that fits executeOfflineSnapshot's progress parameter. It stores the page
 * count with the flag set to false.
 */
fun batchProgressFn(repo: Repository, account: Account): (Int, Int) -> Unit =
    { id, pages -> repo.store(account.key).putDownloadProgress(id, pages, false) }
