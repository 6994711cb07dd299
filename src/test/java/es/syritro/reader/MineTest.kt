/*
 * Drives the personal hub of MainActivity under Robolectric, with the account's Store seeded
 * before launch. start signs in, refreshes the catalog, follows the first series and saves some
 * chapters as read, then launches the activity. Each test then moves through sections,
 * collections, server shelves and the backup, notes and diagnostic exports, checking both the
 * screen and store.get(). The account field is set only inside start, so store must not be read
 * before start runs.
 */
package es.syritro.reader

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MineTest {
    /**
     * With order 0 this rule wraps the compose rule at order 1, so it is set up before it and torn
     * down after it.
     */
    @get:Rule(order = 0)
    val kavita = Kavita()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    private lateinit var account: Account
    /**
     * This is a getter, not a stored value: each read asks kavita.store for the current account,
     * and it throws while the lateinit account is still unset.
     */
    private val store get() = kavita.store(account)

    /** Signs in with Alpha followed, chapters 1 (Alpha) and 4 (Beta) on the phone and read, 4 last; opens Mine. */
    private fun start(intent: Intent = Intent(kavita.context, MainActivity::class.java)) {
        account = kavita.signIn()
        runBlocking {
            kavita.repo.refreshCatalog(account)
            kavita.repo.toggleFollow(account, store.get().series[0])
            // The filter id % 3 == 1 keeps chapters 1 and 4. lastReadAt = id * 1000 gives chapter
            // 4 the later time (4000 against 1000), and the ordering assertion in
            // sectionsShowFavoritesReadAndDownloads depends on that.
            for (series in store.get().series) kavita.repo.loadVolumes(account, series).flatMap { it.chapters }.filter { it.id % 3 == 1 }.forEach { c ->
                store.update { it.copy(chapters = it.chapters + (c.id to SavedChapter(c, series, c.pages, lastReadAt = c.id * 1000L))) }
            }
        }
        kavita.launch(intent)
    }

    /**
     * Clicks the first match, so text shown by more than one node, such as a tab and a row, does
     * not fail the way onNodeWithText would.
     */
    private fun click(text: String) = rule.onAllNodes(hasText(text))[0].performClick()

    /**
     * Polls for up to 10 s until any node carries the text, for content that arrives from the
     * server after the screen is drawn.
     */
    private fun wait(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun sectionsShowFavoritesReadAndDownloads() {
        start(Intent(kavita.context, MainActivity::class.java).putExtra("personal", true))
        val top = { name: String -> rule.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top }
        // Beta, read at 4000, must sit above Alpha, read at 1000. The two entries are compared by
        // their top edge in root coordinates, so the newer read comes first.
        assertTrue(top("Beta") < top("Alpha"))
        // Tapping Alpha's entry opens the reader at its first page, tagged reader-page-0.
        click("Alpha")
        rule.onNodeWithTag("reader-page-0").assertExists()
        click("Volver")
        click("Descargas")
        rule.onNodeWithText("Borrar todas las descargas").assertExists()
        click("Favoritos")
        // Only series 1, the one start followed, is listed under Favoritos. Series 2 appears only
        // after Manga is chosen.
        rule.onNodeWithTag("series-1").assertExists()
        assertEquals(0, rule.onAllNodes(hasTestTag("series-2")).fetchSemanticsNodes().size)
        click("Manga")
        rule.onNodeWithTag("series-2").assertExists()
    }

    @Test
    fun collectionLosesSeriesAtOnceAndIsDeletedAfterConfirmation() {
        start()
        // Alpha (1) sits in the first collection, so removing it should leave {2}. Collection "b"
        // is there to outlive the deletion.
        store.update { it.copy(collections = listOf(PersonalCollection("a", "Mías", setOf(1, 2)), PersonalCollection("b", "Otra", setOf(3)))) }
        click("Colecciones")
        // Tapping Alpha inside the collection removes it at once, with no confirmation; the store
        // changes immediately.
        rule.onNodeWithContentDescription("Alpha").performClick()
        assertEquals(setOf(2), store.get().collections[0].seriesIds)
        rule.onNodeWithContentDescription("Mías").performClick()
        // Deleting a whole collection, unlike removing one series, waits for the Borrar
        // confirmation. After it, only id "b" remains.
        click("Borrar")
        assertEquals(listOf("b"), store.get().collections.map { it.id })
        // Gamma is still reachable after the deletion and opens its series sheet.
        click("Gamma")
        rule.onNodeWithTag("series-sheet").assertExists()
    }

    @Test
    fun serverShelvesShowAndOpen() {
        start()
        click("Kavita")
        // Shelves come from the server, so each step waits for its text before clicking.
        wait("Lista · Para empezar")
        click("Lista · Para empezar")
        // A list entry is shown as position, series, volume and chapter.
        wait("1. Alpha · Vol. 1 Ch. 1")
        click("Colección · Favoritas")
        wait("Gamma")
        click("Gamma")
        rule.onNodeWithTag("series-sheet").assertExists()
    }

    @Test
    fun backupRestoresReadingAndKeepsDownloadsAndNotesAndDiagnosticAreWritten() = runBlocking {
        start()
        // Adds one bookmark on chapter 6 page 1 and drops chapter 4, so the export sees only
        // chapter 1 saved.
        store.update { it.copy(bookmarks = listOf(Bookmark(6, 1, "Mío")), chapters = it.chapters - 4) }
        // Page 2 of chapter 1 becomes pending progress; the diagnostic later counts it as 1.
        store.recordImagePosition(1, 2, 0f)
        val before = store.get()
        val file = File(kavita.context.filesDir, "copia")
        val uri = Uri.fromFile(file)
        val notice = mutableStateOf<String?>(null)
        personalHubExport(kavita.repo, uri, account, store, notice)
        // Runs after the export: it wipes progress, pending and bookmarks and re-adds chapter 4 as
        // a copy of chapter 1. The restore must then bring back reading state without touching
        // saved chapters.
        store.update { it.copy(progress = emptyMap(), pending = emptyMap(), bookmarks = emptyList(), chapters = it.chapters + (4 to it.chapters.getValue(1))) }
        // Reads the exported file back through the ContentResolver and parses it with
        // Backups.read.
        val backup = kavita.context.contentResolver.openInputStream(uri)!!.use(Backups::read)
        personalHubRestoreBackup(store, backup, mutableStateOf(backup), notice)
        assertEquals(before.progress, store.get().progress)
        // Restored bookmarks equal the originals, except that each one is flagged restored = true.
        assertEquals(before.bookmarks.map { it.copy(restored = true) }, store.get().bookmarks)
        // Restore does not replace saved chapters: chapter 4, added after the export, survives
        // beside chapter 1.
        assertEquals(setOf(1, 4), store.get().chapters.keys)
        assertTrue(notice.value!!.startsWith("Copia restaurada"))
        personalHubExportNotes(kavita.repo, uri, store, notice)
        // Bookmark page 1 is written as "Página 2", one higher than the stored index.
        assertTrue("- Página 2: Mío" in file.readText())
        // The diagnostic overwrites the same file. Pending 1 comes from recordImagePosition, and
        // marcadores 1 from the restored bookmark.
        personalHubDiagnostic(store, null, kavita.repo, uri, notice)
        assertTrue("Progreso pendiente: 1 · conflictos: 0 · marcadores: 1" in file.readText())
    }
}
