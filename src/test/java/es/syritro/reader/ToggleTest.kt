/*
 * Tests the catalog's per-series toggles (follow, mark read and Leyendo), checking both the store
 * and the server's want-to-read list and progress. It also checks the same toggles in demo mode,
 * which has no server. catalog() signs in, applies an optional seed to the local state before
 * launch, and opens the Catalog once Gamma is listed. tap() presses an action by its content
 * description and waits for its message.
 */
package es.syritro.reader

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ToggleTest {
    @get:Rule(order = 0)
    val kavita = Kavita()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    /** Signs in (with the given local state), starts the app and opens the Catalog once refreshed. */
    private fun catalog(seed: (LocalState) -> LocalState = { it }): Store {
        val store = kavita.store(kavita.signIn()).apply { update(seed) }
        kavita.launch()
        rule.onNodeWithText("Catálogo").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Gamma")).fetchSemanticsNodes().isNotEmpty() }
        return store
    }

    /** Waits, letting the app's coroutines run, until the check holds. */
    private fun until(check: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); check() }

    /** Taps the series' action and waits for the snackbar's message. */
    private fun tap(action: String, message: String) {
        rule.onNodeWithContentDescription(action).performClick()
        until { rule.onAllNodes(hasText(message)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun followThenUnfollowChangesWantToRead() {
        // Older versions kept Alpha followed in one library's collection.
        val store = catalog { it.copy(legacyCollections = mapOf(1 to LegacyCollection(mapOf(1 to setOf(1))))) }
        tap("Seguir Alpha", "Siguiendo la serie")
        // Following puts Alpha (1) on the server's want-to-read list as well as in the store's
        // followed map.
        assertEquals(setOf(1), kavita.server.wantToRead("lector"))
        assertEquals(true, store.get().series.first { it.id == 1 }.following)
        assertTrue(1 in store.get().followed)
        // A second tap unfollows: the server list empties and Alpha leaves followed, though the
        // seeded legacy collection still names it.
        tap("Seguir Alpha", "Dejaste de seguirla en esta categoría")
        assertEquals(emptySet<Int>(), kavita.server.wantToRead("lector"))
        assertTrue(1 !in store.get().followed)
    }

    @Test
    fun markReadMarksEveryChapterThenBack() {
        val store = catalog()
        // Waits until chapters 1 to 3 sit at the given page both on the server and locally.
        fun chapters(page: Int) = until { listOf(1, 2, 3).all { kavita.server.progress("lector", it) == page && store.get().progress[it]?.pageNum == page } }
        rule.onNodeWithContentDescription("Marcar leída Alpha").performClick()
        // Marking read sets every chapter to page 3; the second tap sets them back to 0.
        chapters(3)
        rule.onNodeWithContentDescription("Marcar leída Alpha").performClick()
        chapters(0)
    }

    @Test
    fun readingTogglesInAndOut() {
        val store = catalog()
        tap("Leyendo Beta", "Añadida a Leyendo")
        // Beta (2) is the only series in the READING category.
        assertEquals(setOf(2), store.get().reading.seriesFor(CategoryProgress.READING))
        tap("Leyendo Beta", "Quitada de Leyendo")
        assertEquals(emptySet<Int>(), store.get().reading.seriesFor(CategoryProgress.READING))
    }

    @Test
    fun demoTogglesLocally() {
        kavita.launch()
        // Enters demo mode, where the toggles change only the local store.
        rule.onNodeWithText("Probar sin servidor (demo)").performClick()
        rule.onNodeWithText("Catálogo").performClick()
        val store = kavita.store(kavita.repo.active()!!)
        tap("Seguir Ruta de prueba", "Siguiendo la serie")
        rule.onNodeWithContentDescription("Marcar leída Ruta de prueba").performClick()
        // Both demo chapters reach page 3, their last page.
        until { listOf(1, 2).all { store.get().progress[it]?.pageNum == 3 } }
        assertEquals(true, store.get().series.single().following)
    }
}
