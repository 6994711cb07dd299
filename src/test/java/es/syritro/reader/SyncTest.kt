/*
 * Tests syncing reading progress, bookmarks and followed series between the account's store and
 * the server, and settling conflicts in the Progreso section. Syncs run either through WorkManager
 * jobs or through direct kavita.repo.sync calls. setUp must run first, because it sets the
 * lateinit account that store and api read on every access, and it saves the given chapters
 * locally. Each test then writes progress on one or both sides, syncs, and compares the store with
 * kavita.server.
 */
package es.syritro.reader

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SyncTest {
    @get:Rule(order = 0)
    val kavita = Kavita()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    private lateinit var account: Account
    private val store get() = kavita.store(account)
    /**
     * A getter, so each access builds the API client for the current account key.
     */
    private val api get() = kavita.repo.api(account.key)

    /** Signs in, loads the catalog and volumes, and keeps the given chapters on the phone. */
    private fun setUp(vararg ids: Int) = runBlocking {
        account = kavita.signIn()
        kavita.repo.refreshCatalog(account)
        // Saves only chapters whose id is in ids; with no ids, nothing is saved.
        for (series in store.get().series) kavita.repo.loadVolumes(account, series).flatMap { it.chapters }.filter { it.id in ids }.forEach { c ->
            store.update { it.copy(chapters = it.chapters + (c.id to SavedChapter(c, series, c.pages))) }
        }
    }

    private fun launch(section: String) {
        kavita.launch()
        click(section)
    }

    private fun click(text: String) = rule.onAllNodes(hasText(text))[0].performClick()

    /**
     * Writes progress straight to the server API, as another device would.
     */
    private fun serverProgress(id: Int, page: Int) = api.text("api/Reader/progress", """{"chapterId":$id,"pageNum":$page}""")

    /** Meets the constraints of the named work, or of the work with that tag, so WorkManager runs it. */
    private fun runWork(name: String) = WorkManager.getInstance(kavita.context).run { getWorkInfosForUniqueWork(name).get() + getWorkInfosByTag(name).get() }
        .forEach { WorkManagerTestInitHelper.getTestDriver(kavita.context)!!.setAllConstraintsMet(it.id) }

    private fun wait(done: () -> Boolean) = rule.waitUntil(10_000, done)

    private fun sync() = runBlocking { kavita.repo.sync(account.key) }

    @Test
    fun localProgressReachesKavitaAndServerProgressComesBack() {
        setUp(1, 2)
        // The server has chapter 2 at page 2 and the phone has chapter 1 at page 2. One sync sends
        // the first and fetches the second, leaving nothing pending.
        serverProgress(2, 2)
        store.recordImagePosition(1, 2, 0f)
        Jobs.sync(kavita.context, account.key)
        runWork("sync-${account.key}")
        wait { store.get().pending.isEmpty() && store.get().progress[2]?.pageNum == 2 }
        assertEquals(2, kavita.server.progress("lector", 1))
        // With local changes preferred, a change on both sides sends this phone's position.
        store.update { it.copy(settings = Settings(preferLocalChanges = true)) }
        // Both sides changed chapter 2, the phone to page 1 and the server to 3. With
        // preferLocalChanges the server ends at 1.
        store.recordImagePosition(2, 1, 0f)
        serverProgress(2, 3)
        sync()
        assertEquals(1, kavita.server.progress("lector", 2))
        // A position restored from a backup still asks.
        store.update { s -> s.withLocalProgress(s.progress[1]!!.copy(pageNum = 1)).let { it.copy(pending = it.pending.mapValues { p -> p.value.copy(restored = true) }) } }
        serverProgress(1, 3)
        sync()
        // This time the sync does not send: it records the server's page 3 as a conflict on
        // chapter 1.
        assertEquals(3, store.get().pending[1]!!.conflict!!.pageNum)
    }

    @Test
    fun conflictInMineIsSettledByEachChoice() {
        setUp(1, 2)
        // For both chapters the phone has page 1 and the server page 2, so the sync leaves two
        // conflicts.
        for (id in 1..2) {
            store.recordImagePosition(id, 1, 0f)
            serverProgress(id, 2)
        }
        sync()
        launch("Progreso")
        click("Conservar la de este móvil")
        // Keeping the phone's value sends page 1 for chapter 1 and leaves a single "Usar la de
        // Kavita" button.
        wait { kavita.server.progress("lector", 1) == 1 && rule.onAllNodes(hasText("Usar la de Kavita")).fetchSemanticsNodes().size == 1 }
        click("Usar la de Kavita")
        wait { store.get().pending.isEmpty() }
        // Taking Kavita's value for chapter 2 sets the local page to 2 and clears pending.
        assertEquals(2, store.get().progress[2]!!.pageNum)
    }

    @Test
    fun bookmarksSyncAndConflictsAreSettledInMine() {
        setUp(6)
        // Server bookmarks on chapter 6: Otro on page 1, Viejo on page 0, Suyo on page 2.
        listOf(1 to "Otro", 0 to "Viejo", 2 to "Suyo").forEach { (page, title) ->
            api.text("api/Reader/create-ptoc", """{"chapterId":6,"pageNumber":$page,"title":"$title"}""")
        }
        store.update {
            // Locally, Inicio on page 3 is new and Viejo is deleted, while Mío on page 1 and Tuyo
            // on page 2 clash with the server's bookmarks on those pages.
            it.copy(bookmarks = listOf(Bookmark(6, 3, "Inicio"), Bookmark(6, 0, "Viejo", deleted = true), Bookmark(6, 1, "Mío"), Bookmark(6, 2, "Tuyo")))
        }
        sync()
        // Reads chapter 6's server bookmarks as a set of titles, decoded with codec.
        fun titles() = codec.decodeFromString<List<Bookmark>>(api.text("api/Reader/ptoc?chapterId=6")).map { it.title }.toSet()
        // After the sync, Inicio has been added, Viejo removed, and Otro and Suyo kept. Mío and
        // Tuyo wait as conflicts.
        assertEquals(setOf("Inicio", "Otro", "Suyo"), titles())
        launch("Progreso")
        click("Conservar el de este móvil")
        wait { rule.onAllNodes(hasText("Usar el de Kavita")).fetchSemanticsNodes().size == 1 }
        click("Usar el de Kavita")
        wait { store.get().bookmarks.isEmpty() }
        // Keeping the phone's bookmark adds Mío beside Otro. Taking Kavita's for the other
        // conflict drops Tuyo, and no local bookmarks remain.
        assertEquals(setOf("Inicio", "Otro", "Mío", "Suyo"), titles())
    }

    @Test
    fun newChapterOfFollowedSeriesShowsInMine() {
        setUp()
        runBlocking { kavita.repo.toggleFollow(account, store.get().series[0]) }
        Jobs.sync(kavita.context, account.key)
        runWork("followed-${account.key}")
        // Running the followed-series work marks series 1 as initialized.
        wait { store.get().followed[1]?.initialized == true }
        // Copying chapter 1's folder into Volume 2/Chapter 4 gives Alpha a new chapter on the
        // server.
        File(kavita.dir, "Manga/Alpha/Volume 1/Chapter 1").copyRecursively(File(kavita.dir, "Manga/Alpha/Volume 2/Chapter 4"))
        runBlocking { DiscoveryJobs.check(kavita.repo, account.key) }
        // The check finds a single unread range, "4".
        assertEquals(listOf("4"), store.get().followed[1]!!.unread.map { it.range })
        launch("Favoritos")
        rule.onAllNodes(hasText("Nuevos: Capítulo 4"))[0].assertExists()
    }

    @Test
    fun finishingChapterWithSmartDownloadsQueuesTheNext() {
        setUp(1)
        // Turns smart downloads on without the Wi-Fi-only condition.
        store.update { it.copy(smartDownloads = SmartDownloads(enabled = true, wifiOnly = false)) }
        // Chapter 1 is put on page 2, then closed with Menú from the reader. Running
        // SmartNextWorker then queues chapter 2.
        store.recordImagePosition(1, 2, 0f)
        launch("Leídos")
        click("Capítulo 1")
        click("Menú")
        runWork(SmartNextWorker::class.java.name)
        wait { store.get().chapters[2]?.inQueue == true }
        // Past the size limit (pages counted at 1 MiB each), nothing is queued.
        store.update { it.copy(smartDownloads = it.smartDownloads.copy(limitMiB = 2)) }
        // Preparing after chapter 2 under the 2 MiB limit leaves chapter 3 unsaved.
        runBlocking { DiscoveryJobs.prepareNext(kavita.repo, account.key, 2) }
        assertEquals(null, store.get().chapters[3])
    }
}
