/*
 * Tests the series sheet opened from the Catalog: its volume units, downloading unread chapters,
 * batch-downloading ticked units, and errors shown over cached data. Each test signs in, opens a
 * sheet and presses its buttons. It then checks the store's downloadUnits and the WorkManager jobs
 * tagged per chapter with Jobs.downloadTag.
 */
package es.syritro.reader

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.WorkManager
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
class SeriesSheetTest {
    @get:Rule(order = 0)
    val kavita = Kavita()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    /**
     * Searches the unmerged tree, so nodes merged into a parent, such as text inside a clickable
     * row, still match.
     */
    private fun shown(matcher: SemanticsMatcher) = rule.onAllNodes(matcher, true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Matches text as a substring, for messages that carry counts or prefixes.
     */
    private fun await(text: String) = rule.waitUntil(10_000) { shown(hasText(text, substring = true)) }

    /** Opens Alpha's sheet from the Catalog tab and waits for its second volume. */
    private fun openAlpha() {
        kavita.launch()
        rule.onNodeWithText("Catálogo").performClick()
        await("Alpha")
        rule.onNodeWithText("Alpha").performClick()
        // Waits for unit-v2, because volumes arrive from the server after the sheet opens.
        rule.waitUntil(10_000) { shown(hasTestTag("unit-v2")) }
    }

    /**
     * The ids queued in downloadUnits, as a set, with duplicates dropped.
     */
    private fun queued(account: Account) = kavita.store(account).get().downloadUnits.toSet()

    @Test
    fun sheetListsServerVolumesAsUnits() {
        val account = kavita.signIn()
        openAlpha()
        listOf("Tomo 1", "Tomo 2", "2 tomos · Manga").forEach { rule.onNodeWithText(it).assertExists() }
        // Series 1's cached volumes hold chapters 1, 2 and 3, in that order.
        assertEquals(listOf(1, 2, 3), kavita.store(account).get().volumes[1]!!.flatMap { it.chapters }.map { it.id })
    }

    @Test
    fun downloadAllUnreadQueuesUnreadChapters() {
        val account = kavita.signIn()
        // Marks chapter 1 read on the server before opening, so only chapters 2 and 3 count as
        // unread.
        kavita.repo.api(account.key).text("api/Reader/mark-chapter-read", """{"seriesId":1,"chapterId":1}""")
        openAlpha()
        rule.onNodeWithText("Descargar no leídos").performClick()
        rule.onNodeWithText("Se pondrán en cola 2 unidades sin leer.").assertExists()
        rule.onNodeWithText("Poner en cola").performClick()
        await("2 descargas en cola")
        assertEquals(setOf(2, 3), queued(account))
        val work = WorkManager.getInstance(kavita.context)
        // One job for each queued chapter: none for 1, and one each for 2 and 3.
        assertEquals(listOf(0, 1, 1), (1..3).map { work.getWorkInfosByTag(Jobs.downloadTag(account.key, it)).get().size })
    }

    @Test
    fun downloadAllOnOneUnitWaitsForItsTick() {
        kavita.signIn()
        kavita.launch()
        rule.onNodeWithText("Catálogo").performClick()
        await("Gamma")
        rule.onNodeWithContentDescription("Gamma").performClick()
        rule.waitUntil(10_000) { shown(hasTestTag("unit-c6")) }
        // With a single unit, "Descargar no leídos" stays disabled until that unit is ticked.
        rule.onNodeWithText("Descargar no leídos").assertIsNotEnabled()
        rule.onNode(isToggleable() and hasAnyAncestor(hasTestTag("unit-c6")), true).performClick()
        rule.onNodeWithText("Descargar no leídos").performClick()
        rule.onNodeWithText("Poner en cola").assertExists()
    }

    @Test
    fun selectionBatchQueuesTickedUnitsAndKeepsFailedTicked() {
        val account = kavita.signIn()
        openAlpha()
        rule.onNode(isToggleable() and hasAnyAncestor(hasTestTag("unit-v1")), true).performClick()
        rule.onNodeWithText("Descargar selección (1)").performClick()
        // The selection summary counts volume 1 as 6 pages or sections.
        rule.onNodeWithText("1 tomos · 6 páginas/secciones", substring = true).assertExists()
        // Removing chapter 2's folder on the server makes its preparation fail with "Not found",
        // while chapter 1 still queues. The volume as a whole is then not prepared.
        File(kavita.dir, "Manga/Alpha/Volume 1/Chapter 2").deleteRecursively()
        rule.onNodeWithText("Descargar").performClick()
        await("0 tomos preparados · 1 archivos en cola")
        await("1 archivos no preparados: Capítulo 2: Not found")
        // The failed unit stays ticked, so the selection button still counts 1, and only chapter 1
        // is queued.
        rule.onNodeWithText("Descargar selección (1)").assertExists()
        assertEquals(setOf(1), queued(account))
    }

    @Test
    fun volumesFailureShowsErrorOverCachedUnits() {
        val account = kavita.signIn()
        runBlocking { kavita.repo.refreshCatalog(account) }
        runBlocking { kavita.repo.loadVolumes(account, kavita.store(account).get().series.first { it.id == 1 }) }
        // Volumes were cached before the server stopped. The sheet shows the ConnectException text
        // and still lists Tomo 1.
        kavita.server.stop()
        openAlpha()
        await("ConnectException")
        rule.onNodeWithText("Tomo 1").assertExists()
    }
}
