/*
 * Builds the login form. It has server, user and password fields bound to MutableState that the
 * caller owns, an error line, and a button that starts a login coroutine in the supplied scope. On
 * success, the session's apiKey, token and refreshToken are copied into a new Account, which is
 * stored through the repository and then passed to onLogin. Any exception becomes the error text.
 * The shared busy flag disables the inputs and the login and demo buttons, and it swaps the login
 * label for a spinner while the request runs.
 */
package es.syritro.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the login screen, laid out inside the scaffold's padding.
internal class LoginContent(private val server: MutableState<String>, private val user: MutableState<String>, private val scope: CoroutineScope, private val repository: Repository, private val onLogin: (Account) -> Unit, private val openUpdates: () -> Unit, private val busy: MutableState<Boolean>, private val password: MutableState<String>, private val error: MutableState<String?>) {

/**
 * As an operator, invoke lets callers use an instance like a composable function, passing the
 * scaffold's content padding.
 */
@Composable
operator fun invoke(padding: PaddingValues) {
            // The modifier order matters. The scaffold padding and imePadding are applied before
            // the scroll, so the keyboard shrinks the scrollable area. The 28dp padding comes
            // after the scroll, so it pads the scrolled content.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .imePadding()
                    .verticalScroll(rememberScrollState(), flingBehavior = displayFling())
                    .padding(28.dp),
                verticalArrangement = Arrangement.Center,
            ) {
                Icon(Icons.Outlined.AutoStories, null, Modifier.size(52.dp), tint = Green)
                Spacer(Modifier.height(18.dp))
                Text("Tu biblioteca.\nTambién sin conexión.", fontSize = 32.sp, fontWeight = FontWeight.Bold, lineHeight = 38.sp)
                Text("TROOP READER · PARA KAVITA", Modifier.padding(vertical = 18.dp), color = Green, style = MaterialTheme.typography.labelMedium)
                    // Each keystroke writes straight to the shared state. Disabling the fields
                    // while busy keeps the values from changing during a login attempt.
                    OutlinedTextField(server.value, { server.value = it }, Modifier.fillMaxWidth(), enabled = !busy.value, label = { Text("Servidor") }, singleLine = true)
                Spacer(Modifier.height(10.dp))
                    OutlinedTextField(user.value, { user.value = it }, Modifier.fillMaxWidth(), enabled = !busy.value, label = { Text("Usuario") }, singleLine = true)
                Spacer(Modifier.height(10.dp))
                    OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth(), enabled = !busy.value, label = { Text("Contraseña") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
                // This is shown only while error holds text. Every new attempt clears it first.
                error.value?.let { Text(it, Modifier.padding(vertical = 10.dp), color = MaterialTheme.colorScheme.error) }
                    // Each press sets busy and clears the old error before the coroutine starts,
                    // so the button disables itself right away.
                    DisplayButton({
                        busy.value = true
                        error.value = null
                        scope.launch{
                            try {
                                // The account is built from whatever the server and user fields
                                // hold when the coroutine runs. The password is passed only to the
                                // login call and is not put into the account.
                                val account = Account(
                                    id = "", name = user.value, serverUrl = server.value,
                                    apiKey = "", mfaAdded = true
                                )
                                val session = Api.login(account, password.value)
                                // A copy keeps the name and server from the form and adds the
                                // credentials returned by the session.
                                val logged = account.copy(apiKey = session.apiKey, token = session.token, refreshToken = session.refreshToken)
                                // The logged-in account is stored before it is handed to onLogin,
                                // so it is already in the repository when onLogin receives it.
                                repository.addAccount(logged)
                                onLogin(logged)
                            } catch (e: Exception) {
                                // Any exception from login, storage or onLogin ends up here. A
                                // fixed fallback text is used when the exception has no message.
                                error.value = e.message ?: "No se pudo iniciar sesión"
                            } finally {
                                // This runs after both success and failure, so the form is always
                                // re-enabled.
                                busy.value = false
                            }
                        }
                    }, Modifier.fillMaxWidth().padding(top = 20.dp).height(52.dp), enabled = !busy.value && user.value.isNotBlank() && password.value.isNotBlank()) {
                        // While busy, the label is replaced by a small spinner.
                        if (busy.value) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary) else Text("Entrar y sincronizar")
                    }
                Text(
                    "App independiente · Versión de prueba\nTu contraseña no se guarda. Las descargas quedan en este dispositivo.",
                    Modifier.padding(top = 20.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // The demo entry exists only in debug builds. It calls Demo.install, then logs in
                // only if repository.active() returns an account; otherwise nothing happens.
                if (BuildConfig.DEBUG) {
                    DisplayTextButton(
                        {
                            Demo.install(repository.context)
                            repository.active()?.let(onLogin)
                        },
                        enabled = !busy.value,
                    ) { Text("Probar sin servidor (demo)") }
                }
                // This button is not tied to busy and stays enabled during a login attempt.
                DisplayTextButton(openUpdates) { Text("Buscar actualizaciones") }
                DisplaySettings()
            }
    }
}
