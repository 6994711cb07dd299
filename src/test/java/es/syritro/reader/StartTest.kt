/*
 * Checks that, with no account, MainActivity opens on the login form: the server, user and
 * password fields and the demo option are displayed, and Conectar is disabled.
 */
package es.syritro.reader

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartTest {
    /**
     * The rule launches MainActivity before the test, with no sign-in done.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnLoginWithoutAccount() {
        listOf("Servidor", "Usuario", "Contraseña", "Probar sin servidor (demo)").forEach { rule.onNodeWithText(it).assertIsDisplayed() }
        rule.onNodeWithText("Conectar").assertIsNotEnabled()
    }
}
