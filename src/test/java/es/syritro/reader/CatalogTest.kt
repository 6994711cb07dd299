package es.syritro.reader

import android.net.ConnectivityManager
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class CatalogTest {
    @get:Rule(order = 0)
    val kavita = Kavita()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    private fun shows(tag: String) = rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    /** Signs in, starts the app, opens the tab and waits for the refreshed series there. */
    private fun open(tab: String): Account {
        val account = kavita.signIn()
        kavita.launch()
        rule.onNodeWithText(tab).performClick()
        rule.waitUntil(10_000) { shows("series-1") }
        return account
    }

    @Test
    fun refreshFillsCatalogAndSchedulesSync() {
        val account = open("Catálogo")
        listOf(1, 2, 3).forEach { rule.onNodeWithTag("series-$it").assertExists() }
        assertEquals(listOf(1, 2), kavita.store(account).get().libraries.map { it.id })
        rule.waitUntil(10_000) { WorkManager.getInstance(kavita.context).getWorkInfosByTag(account.key).get().isNotEmpty() }
        rule.waitUntil(10_000) { kavita.store(account).coverFile(1).length() > 0 }
    }

    @Test
    fun queryNarrowsCatalogAndTapOpensSeries() {
        val account = open("Catálogo")
        rule.onNodeWithTag("catalog-search").performTextInput("alp")
        rule.waitUntil(5_000) { !shows("series-2") }
        assertFalse(shows("series-3"))
        rule.onNodeWithText("Alpha").performClick()
        rule.onNodeWithTag("series-sheet").assertExists()
        assertEquals(listOf(1), kavita.store(account).get().recent)
    }

    @Test
    fun libraryChipNarrowsLibrary() {
        open("Biblioteca")
        rule.onNodeWithText("Novels").performClick()
        rule.waitUntil(5_000) { !shows("series-1") }
        rule.onNodeWithTag("series-3").assertExists()
    }

    @Test
    fun offlineWithNothingCachedShowsMessage() {
        shadowOf(kavita.context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        kavita.signIn()
        kavita.launch()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Sin conexión")).fetchSemanticsNodes().isNotEmpty() }
    }
}
