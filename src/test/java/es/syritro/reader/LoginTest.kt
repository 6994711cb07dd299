/*
 * Robolectric tests of signing in, the demo mode and removing credentials through the Compose
 * screens, against the server the Kavita rule starts. Each test launches MainActivity through the
 * rule, so the activity is closed in the rule's after(). Several tests relaunch the activity to
 * check what the repository keeps between launches.
 */
package es.syritro.reader

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTextInput
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LoginTest {
    @get:Rule(order = 0)
    val kavita = Kavita()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    /**
     * Replaces the URL field's placeholder with the rule's server address before filling in the
     * user and password.
     */
    private fun typeLogin(password: String) {
        rule.onNodeWithText("https://server.example").performTextReplacement(kavita.url)
        rule.onNodeWithText("Usuario").performTextInput("lector")
        rule.onNodeWithText("Contraseña").performTextInput(password)
        rule.onNodeWithText("Conectar").performClick()
    }

    @Test
    fun signsInAndStaysSignedIn() {
        val first = kavita.launch()
        typeLogin("secreto")
        // Login runs asynchronously, so the test waits until the repository reports an active
        // account.
        rule.waitUntil(10_000) { kavita.repo.active() != null }
        rule.onNodeWithText("Lo mío").assertExists()
        val account = kavita.repo.active()!!
        assertEquals("lector", account.name)
        // No file in the app's files folder may hold the password as plain text.
        assertEquals(false, kavita.context.filesDir.walk().any { it.isFile && "secreto" in it.readText() })
        // Closing and relaunching checks that the saved account skips the login screen.
        first.close()
        kavita.launch()
        rule.onNodeWithText("Catálogo").assertExists()
    }

    @Test
    fun badPasswordShowsServerMessage() {
        kavita.launch()
        typeLogin("mala")
        // The message shown here is the server's own reply text.
        rule.waitUntil(10_000) { rule.onAllNodes(androidx.compose.ui.test.hasText("Your credentials are not correct")).fetchSemanticsNodes().isNotEmpty() }
        assertNull(kavita.repo.active())
    }

    @Test
    fun demoOpensHomeWithItsSeries() {
        kavita.launch()
        rule.onNodeWithText("Probar sin servidor (demo)").performClick()
        rule.onNodeWithText("Catálogo").performClick()
        rule.onNodeWithText("Ruta de prueba").assertExists()
        assertEquals(Demo.SERVER, kavita.repo.active()!!.serverUrl)
    }

    @Test
    fun deleteCredentialsReturnsToLogin() {
        // Signs in before launch; the wait below needs jobs tagged with the account key to exist
        // before the credentials are deleted.
        val key = kavita.signIn().key
        val first = kavita.launch()
        val work = WorkManager.getInstance(kavita.context)
        rule.waitUntil(10_000) { work.getWorkInfosByTag(key).get().isNotEmpty() }
        rule.onNodeWithContentDescription("Cuenta y ajustes").performClick()
        rule.onNodeWithText("Borrar credenciales").performClick()
        // The second node with this text is the confirming button, which appears after the first
        // tap.
        rule.onAllNodes(androidx.compose.ui.test.hasText("Borrar credenciales"))[1].performClick()
        rule.onNodeWithText("Conectar").assertExists()
        assertNull(kavita.repo.active())
        // Deleting the credentials must leave every job of that account finished.
        assertTrue(work.getWorkInfosByTag(key).get().all { it.state.isFinished })
        first.close()
        kavita.launch()
        rule.onNodeWithText("Conectar").assertExists()
    }
}
