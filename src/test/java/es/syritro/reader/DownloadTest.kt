/*
 * Robolectric tests of chapter downloads, from queueing through the repository or the Compose
 * screens to the files and states the account's store keeps. The Kavita rule supplies the local
 * server, a test WorkManager and the Repository. Download jobs only run when runDownloads releases
 * them through WorkManager's test driver. Each test then checks chapter state in the store, the
 * files in each chapter folder, or the messages the UI shows.
 */
package es.syritro.reader

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DownloadTest {
    /**
     * Order 0 wraps the Compose rule, so the server and test WorkManager are ready before any
     * screen starts.
     */
    @get:Rule(order = 0)
    val kavita = Kavita()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    /**
     * Lazy because the rule's url is only set in before(), after the class is built; the first use
     * in a test signs in once.
     */
    private val account by lazy { kavita.signIn() }
    /**
     * A getter, so every use asks the repository for the store again.
     */
    private val store get() = kavita.store(account)

    /** Signs in, keeps every series' volumes, and queues the given chapters. */
    private fun queue(vararg ids: Int) {
        runBlocking { kavita.repo.refreshCatalog(account) }
        // The catalog refresh above fills the store's series; each chapter is paired with its
        // series for queue().
        val chapters = store.get().series.flatMap { s -> runBlocking { kavita.repo.loadVolumes(account, s) }.flatMap { v -> v.chapters.map { s to it } } }
        kavita.repo.queue(account, chapters.filter { it.second.id in ids }, ExistingWorkPolicy.KEEP)
    }

    /** Lets the test driver run each unfinished download job of the chapters once, and waits for that run to end. */
    private fun runDownloads(vararg ids: Int) {
        // Lets pending UI work, which may enqueue jobs, settle before the job list is read.
        rule.waitForIdle()
        val driver = WorkManagerTestInitHelper.getTestDriver(kavita.context)!!
        val work = WorkManager.getInstance(kavita.context)
        // Snapshot of the unfinished jobs for these chapters; finished ones are skipped so they
        // are not awaited.
        val runs = ids.flatMap { work.getWorkInfosByTag(Jobs.downloadTag(account.key, it)).get() }.filter { !it.state.isFinished }
        // Under the synchronous executor, meeting constraints and delay starts the run at once.
        runs.forEach { driver.setAllConstraintsMet(it.id); driver.setInitialDelayMet(it.id) }
        // A run has ended once its attempt count exceeds the snapshot's and it is no longer
        // RUNNING; for example, count 0 means waiting for 1 and not running.
        rule.waitUntil(10_000) { runs.all { run -> work.getWorkInfoById(run.id).get()!!.let { it.runAttemptCount > run.runAttemptCount && it.state != WorkInfo.State.RUNNING } } }
    }

    /**
     * Searches the unmerged tree and accepts partial matches, so text inside a longer message
     * counts.
     */
    private fun await(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring = true), true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Sorted so comparisons do not depend on listing order; fails if the chapter folder does not
     * exist.
     */
    private fun files(id: Int) = store.chapterDir(id).list()!!.sorted()

    @Test
    fun downloadStoresPagesAndMarksReady() {
        queue(1, 6)
        runDownloads(1, 6)
        assertEquals(listOf("Descargado", "Descargado"), listOf(1, 6).map { store.get().chapters[it]!!.state })
        (0..2).forEach { assertArrayEquals(File(kavita.dir, "Manga/Alpha/Volume 1/Chapter 1/00${it + 1}.png").readBytes(), store.downloadedPage(1, it).readBytes()) }
        assertArrayEquals(File(kavita.dir, "Novels/Gamma/Gamma.epub").readBytes(), File(store.chapterDir(6), "book.epub").readBytes())
    }

    @Test
    fun downloadUnreadQueuesOnlyUnreadChapters() {
        // Chapter 1 is marked read on the server before launch, so only chapters 2 and 3 should be
        // queued.
        kavita.repo.api(account.key).text("api/Reader/mark-chapter-read", """{"seriesId":1,"chapterId":1}""")
        kavita.launch()
        rule.onNodeWithText("Catálogo").performClick()
        await("Alpha")
        rule.onNodeWithContentDescription("Descargar Alpha").performClick()
        await("2 capítulos sin leer en cola")
        assertEquals(setOf(2, 3), store.get().downloadUnits.toSet())
        runDownloads(2, 3)
        // After 2 and 3 are downloaded, a second tap finds nothing unread to queue.
        rule.onNodeWithContentDescription("Descargar Alpha").performClick()
        await("No hay capítulos sin leer por descargar")
    }

    @Test
    fun retryRequeuesIncompleteChapter() {
        queue(1)
        val page = File(kavita.dir, "Manga/Alpha/Volume 1/Chapter 1/003.png")
        val moved = File(page.path + ".x")
        // Hiding page 003 makes the download fail; it is put back after three runs so the retry
        // from the UI can succeed.
        page.renameTo(moved)
        repeat(3) { runDownloads(1) }
        moved.renameTo(page)
        kavita.launch()
        rule.onNodeWithText("Descargas").performClick()
        rule.onNodeWithText("Error: Not found").assertExists()
        rule.onNodeWithText("Ver tomos").performClick()
        rule.onNodeWithText("Reintentar descarga").performClick()
        runDownloads(1)
        // Pages are saved as N.img, one per page index.
        assertEquals("Descargado" to listOf("0.img", "1.img", "2.img"), store.get().chapters[1]!!.state to files(1))
    }

    @Test
    fun deleteRemovesTheUnitsFiles() {
        queue(1, 2)
        runDownloads(1, 2)
        kavita.launch()
        rule.onNodeWithText("Biblioteca").performClick()
        rule.onNodeWithText("Descargas").performClick()
        rule.onNodeWithText("Ver tomos").performClick()
        rule.onNodeWithText("Borrar Tomo 1").performClick()
        await("Nada descargado")
        // Deleting volume 1 must empty the folders of both chapters 1 and 2.
        assertEquals(emptyList<String>(), files(1) + files(2))
    }

    @Test
    fun clearCacheEmptiesTheOfflineLibrary() {
        queue(4, 6)
        runDownloads(4, 6)
        kavita.launch()
        rule.onNodeWithText("Descargas").performClick()
        rule.onNodeWithText("Borrar todas las descargas").performClick()
        await("Descargas borradas")
        await("Nada descargado")
        assertEquals(emptyList<String>(), files(4) + files(6))
    }
}
