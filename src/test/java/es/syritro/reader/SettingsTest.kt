/*
 * Tests the settings screens: refreshing the reading policy from the server, checking for app
 * updates against a local feed, and the display mode picked for an ONYX manufacturer. settings()
 * sets readerMode 2 on the server, a config backoff of 99 and a refreshed catalog, then opens the
 * settings. feed() starts an update feed, records it so stopFeeds can stop it after the test, and
 * stores its latest.json URL under "feed" in the "updates" preferences.
 */
package es.syritro.reader

import android.content.Intent
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import es.syritro.reader.stubs.UpdateFeedStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SettingsTest {
    @get:Rule(order = 0)
    val kavita = Kavita()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    private val feeds = mutableListOf<UpdateFeedStandIn>()

    @After
    fun stopFeeds() = feeds.forEach { it.stop() }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Signed in, with webtoon as Kavita's reader mode, a config backoff and a locked policy; Home's settings open. */
    private fun settings(): Store {
        val account = kavita.signIn()
        // readerMode 2 on the server is what the refresh should turn into the "continuous" image
        // mode.
        kavita.repo.api(account.key).text("api/users/update-preferences", """{"readerMode":2}""")
        // A backoff of 99 shows whether a refresh cleared it to 0 or left it alone.
        kavita.store(account).putConfigBackoffUntil(99)
        runBlocking { kavita.repo.refreshCatalog(account) }
        kavita.launch()
        rule.onNodeWithContentDescription("Cuenta y ajustes").performClick()
        return kavita.store(account)
    }

    /**
     * Packs imageMode, configBackoffUntil and policyUnlocked into one list, so a single
     * assertEquals compares all three.
     */
    private fun Store.policy() = get().run { listOf(policy.imageMode, configBackoffUntil, policyUnlocked) }

    private fun feed(version: String, code: Int, apk: ByteArray = byteArrayOf()) {
        val url = UpdateFeedStandIn(version, code, apk).also { feeds += it }.start() + "latest.json"
        // commit() writes synchronously, so the URL is stored before the app reads it.
        kavita.context.getSharedPreferences("updates", 0).edit().putString("feed", url).commit()
    }

    @Test
    fun refreshingTheReaderPolicyBringsKavitasReaderMode() {
        val store = settings()
        click("Actualizar ajustes de lectura")
        waitFor("Ajustes de lectura actualizados")
        // A successful refresh gives continuous, a backoff of 0 and an unlocked policy.
        assertEquals(listOf("continuous", 0L, true), store.policy())
    }

    @Test
    fun refreshingWithoutTheServerFailsAndChangesNothing() {
        val store = settings()
        kavita.server.stop()
        click("Actualizar ajustes de lectura")
        waitFor("No se pudo completar la acción")
        // A failed refresh leaves all three as before: fit, 99 and locked.
        assertEquals(listOf("fit", 99L, false), store.policy())
    }

    @Test
    fun updatesShowTheNewerReleaseAndStartTheInstaller() {
        val apk = byteArrayOf(80, 75, 3, 4)
        feed("0.2.0", 22, apk)
        val store = settings()
        // The policy is unlocked before Actualizaciones is opened; afterwards policyUnlocked reads
        // false.
        kavita.repo.setPolicyUnlocked(kavita.repo.active()!!, true)
        click("Actualizaciones")
        waitFor("Nueva versión: 0.2.0")
        rule.onNodeWithText("Versión instalada: 0.1.0-alpha21").assertExists()
        assertFalse(store.get().policyUnlocked)
        click("Descargar e instalar")
        // Waits until the app has asked to start an activity, then takes that intent.
        rule.waitUntil(10_000) { shadowOf(kavita.context).peekNextStartedActivity() != null }
        val intent = shadowOf(kavita.context).nextStartedActivity
        // The installer intent must be ACTION_VIEW with the APK MIME type and a content Uri from
        // the es.syritro.reader.updates authority.
        assertEquals(listOf(Intent.ACTION_VIEW, "application/vnd.android.package-archive", "es.syritro.reader.updates"),
            listOf(intent.action, intent.type, intent.data!!.authority))
        // The content behind that Uri must equal the bytes the feed served.
        assertArrayEquals(apk, kavita.context.contentResolver.openInputStream(intent.data!!)!!.readBytes())
    }

    @Test
    fun updatesSayWhenTheFeedIsUnreachableOrNothingIsNewer() {
        // No feed URL is stored yet, so the check reports no connection.
        kavita.launch()
        rule.onNodeWithContentDescription("Actualizaciones").performClick()
        waitFor("No se pudo consultar: sin conexión.")
        click("Cerrar")
        // A feed offering the installed version and code 21 yields the up-to-date message.
        feed("0.1.0-alpha21", 21)
        rule.onNodeWithContentDescription("Actualizaciones").performClick()
        waitFor("Ya tienes la última versión (0.1.0-alpha21).")
    }

    @Test
    fun anOnyxDeviceStartsInEinkAndTheReaderFollowsEinkPolicy() {
        // Robolectric now reports ONYX as the manufacturer, so the settings open with "E-ink B/N"
        // selected.
        ShadowBuild.setManufacturer("ONYX")
        Demo.install(kavita.context)
        kavita.store(kavita.repo.active()!!).update { it.copy(policy = ReadingSettings(imageMode = "continuous")) }
        kavita.launch()
        rule.onNodeWithContentDescription("Cuenta y ajustes").performClick()
        rule.onNodeWithText("E-ink B/N").assertIsSelected()
        click("E-ink color")
        // The choice is readable from a new DisplayPreferences instance.
        assertEquals(DisplayMode.EINK_COLOR, DisplayPreferences(kavita.context).mode.value)
        click("Cerrar")
        click("Catálogo")
        click("Ruta de prueba")
        rule.onNodeWithTag("unit-v1").performClick()
        // The store asks for continuous, yet the reader opens on reader-page-0.
        rule.onNodeWithTag("reader-page-0").assertExists()
    }
}
