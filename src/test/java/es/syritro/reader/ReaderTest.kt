/*
 * Exercises the reader: paging by button and by tap, finishing chapters, continuous scrolling and
 * EPUB pages in a WebView. Most tests call demo(), which installs the demo account, sets the image
 * mode in its store and opens the first volume of "Ruta de prueba". The other tests sign in to the
 * server and run download work by meeting its constraints through WorkManager's test driver.
 * Assertions read the store's image position, pending progress, reading stats and read state, as
 * well as what is on screen.
 */
package es.syritro.reader

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ReaderTest {
    @get:Rule(order = 0)
    val kavita = Kavita()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    /**
     * Assigned by open or directly by a test; the onActivity calls need it to be set.
     */
    private lateinit var app: ActivityScenario<MainActivity>

    private fun text(text: String) = rule.onNodeWithText(text)

    private fun tag(tag: String) = rule.onNodeWithTag(tag)

    private fun open(series: String, unit: String) {
        app = kavita.launch()
        text("Catálogo").performClick()
        rule.onNodeWithContentDescription(series).performClick()
        tag(unit).performClick()
    }

    /** The demo (chapters 1 and 2, three pages each) in this image mode. */
    private fun demo(mode: String = "fit"): Store {
        Demo.install(kavita.context)
        // The policy is updated before open, so the reader starts in the requested mode. The same
        // store is returned for later checks.
        return kavita.store(kavita.repo.active()!!).apply { update { it.copy(policy = ReadingSettings(imageMode = mode)) } }.also { open("Ruta de prueba", "unit-v1") }
    }

    /**
     * Reports whether the saved chapter with that id counts as read by isRead; getValue throws if
     * the chapter is not saved.
     */
    private fun Store.read(id: Int) = get().isRead(get().chapters.getValue(id).chapter)

    /**
     * Taps at a fraction of the page's width on its vertical centre: 0.95 near the right edge,
     * 0.05 near the left, 0.5 in the middle.
     */
    private fun tap(page: Int, x: Float) = tag("reader-page-$page").performTouchInput { click(Offset(width * x, centerY)) }

    private fun waitTag(tag: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolls the continuous list until the tagged node has been composed.
     */
    private fun scrollTo(tag: String) = tag("continuous-pages").performScrollToNode(hasTestTag(tag))

    @Test
    fun pagesTurnAndTheirPositionAndTimeAreKept() {
        val store = demo()
        text("1/3").assertExists()
        // Advances the Robolectric clock by 3 s before the first turn, so the day's recorded
        // reading time reaches at least 3000 ms.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        text("Siguiente").performClick()
        // From page 0, Siguiente goes to 1, the right-edge tap to 2, and the left-edge tap back to
        // 1. Both the image position and the pending pageNum end at 1.
        tap(1, 0.95f)
        tap(2, 0.05f)
        assertEquals(1, store.imagePosition(1)!!.page)
        assertEquals(1, store.get().pending.getValue(1).local.pageNum)
        assertTrue(store.get().stats.days.values.single().millis >= 3000)
        // After the centre tap no "2/3" text is shown. Going back and reopening volume 1 shows 2/3
        // again, so the reader resumes at the kept page.
        tap(1, 0.5f)
        text("2/3").assertDoesNotExist()
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        tag("unit-v1").performClick()
        text("2/3").assertExists()
    }

    @Test
    fun finishingMarksReadThenOpensTheNextOrTheSheet() {
        val store = demo()
        // Two Siguiente presses reach page 3 of 3. Menú then leaves chapter 1 read, and chapter
        // 2's title is shown.
        repeat(2) { text("Siguiente").performClick() }
        text("Menú").performClick()
        assertTrue(store.read(1))
        text("Ruta de prueba · Capítulo 2").assertExists()
        // Tapping the page counter offers a jump straight to Página 3.
        text("1/3").performClick()
        text("Página 3").performClick()
        text("Menú").performClick()
        assertTrue(store.read(2))
        // Chapter 2 has no next chapter, so finishing it lands on the sheet, which shows Leído.
        text("Leído").assertExists()
    }

    @Test
    fun aChapterFinishedAtItsFirstPageIsAmongTheRead() {
        // Deleting Beta chapter 1's second image on the server leaves chapter 4 with a single page
        // (1/1), so its first page is also its last.
        java.io.File(kavita.dir, "Manga/Beta/Chapter 1/002.png").delete()
        val account = kavita.signIn()
        app = kavita.launch()
        text("Catálogo").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Beta")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Descargar Beta").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("2 capítulos sin leer en cola")).fetchSemanticsNodes().isNotEmpty() }
        // Runs only chapter 4's download work, by meeting its constraints through the WorkManager
        // test driver.
        WorkManager.getInstance(kavita.context).getWorkInfosByTag(Jobs.downloadTag(account.key, 4)).get()
            .forEach { WorkManagerTestInitHelper.getTestDriver(kavita.context)!!.setAllConstraintsMet(it.id) }
        rule.onNodeWithContentDescription("Beta").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("unit-c4") and hasText("Disponible sin conexión")).fetchSemanticsNodes().isNotEmpty() }
        tag("unit-c4").performClick()
        text("1/1").assertExists()
        text("Menú").performClick()
        // After going back, the Leídos list must not show its empty message, so a chapter finished
        // on its first page still counts as read.
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        text("Lo mío").performClick()
        text("Leídos").performClick()
        text("Aún no has leído nada").assertDoesNotExist()
    }

    @Test
    fun continuousModeKeepsItsPlaceAndEndsWithTerminado() {
        val store = demo("continuous")
        waitTag("continuous-pages")
        scrollTo("continuous-page-2")
        text("Volver").performClick()
        // waitForIdle lets leaving the reader store the position before it is checked.
        rule.waitForIdle()
        // Scrolling continuous-page-2 into view stores page 1 with a fraction above 0.5.
        assertEquals(1, store.imagePosition(1)!!.page)
        assertTrue(store.imagePosition(1)!!.fraction > 0.5f)
        tag("unit-v1").performClick()
        // On reopening, the list is restored so that continuous-page-2 is visible again.
        waitTag("continuous-page-2")
        tag("continuous-page-2").assertIsDisplayed()
        scrollTo("continuous-finish")
        // Terminado at the end of the list marks chapter 1 read and moves on to chapter 2.
        text("Terminado").performClick()
        assertTrue(store.read(1))
        text("Ruta de prueba · Capítulo 2").assertExists()
    }

    @Test
    fun epubPagesLoadInTheWebViewByPageAndByIndex() {
        val account = kavita.signIn()
        // Built directly rather than read from the store, then passed to loadVolumes.
        val gamma = Series(3, "Gamma", 2)
        runBlocking { kavita.repo.refreshCatalog(account) }
        // Queues every chapter of Gamma. KEEP leaves any work already enqueued under the same name
        // in place.
        kavita.repo.queue(account, runBlocking { kavita.repo.loadVolumes(account, gamma) }.flatMap { it.chapters }.map { gamma to it }, ExistingWorkPolicy.KEEP)
        WorkManager.getInstance(kavita.context).getWorkInfosByTag(Jobs.downloadTag(account.key, 6)).get()
            .forEach { WorkManagerTestInitHelper.getTestDriver(kavita.context)!!.setAllConstraintsMet(it.id) }
        val store = kavita.store(account)
        // Waits until chapter 6's saved entry reports ready before opening it.
        rule.waitUntil(10_000) { store.get().chapters.getValue(6).ready }
        open("Gamma", "unit-c6")
        // Depth-first search of the view tree for the first WebView; it returns null when there is
        // none.
        fun View.web(): WebView? = this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.web() }
        // After idling, checks through Robolectric's WebView shadow that the last URL loaded ends
        // in pageN.xhtml.
        fun shows(page: Int) = rule.waitForIdle().also { app.onActivity { assertTrue(shadowOf(it.window.decorView.web()).lastLoadedUrl.endsWith("/page$page.xhtml")) } }
        shows(1)
        text("Siguiente").performClick()
        shows(2)
        text("Anterior").performClick()
        shows(1)
        // The counter opens the Índice, and choosing "Capítulo dos" jumps to page 2 through the
        // table of contents.
        text("1/2").performClick()
        text("Índice").performClick()
        text("Capítulo dos").performClick()
        shows(2)
    }
}
