package es.syritro.reader

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** JSON as the app stores it and as Kavita sends it (camelCase, extra fields ignored). */
val codec = Json { ignoreUnknownKeys = true; coerceInputValues = true; encodeDefaults = true }

/** Runs a blocking server call so that cancelling the coroutine interrupts it. */
suspend fun <T> cancellableApiCall(call: () -> T): T = runInterruptible(Dispatchers.IO, call)

/** What Kavita's login answers (its UserDto), as far as the app keeps it. */
@Serializable
data class Session(val token: String = "", val refreshToken: String = "", val apiKey: String = "", val username: String = "")

/** Kavita's HTTP API for one account: blocking calls with its Bearer token. */
class Api(private val account: Account) {
    /** GET, or POST when there is a body; a failure throws with the server's message. */
    fun text(path: String, body: String? = null, method: String = if (body == null) "GET" else "POST"): String =
        String(request(account.serverUrl, path, body, method, account.token), Charsets.UTF_8)

    fun bytes(path: String): ByteArray = request(account.serverUrl, path, null, "GET", account.token)

    companion object {
        suspend fun login(account: Account, password: String): Session = withContext(Dispatchers.IO) {
            val body = codec.encodeToString(mapOf("username" to account.name, "password" to password))
            codec.decodeFromString<Session>(String(request(account.serverUrl, "api/Account/login", body, "POST", ""), Charsets.UTF_8))
        }

        private fun request(server: String, path: String, body: String?, method: String, token: String): ByteArray {
            val connection = URL(server.trimEnd('/') + "/" + path).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.connectTimeout = 15_000
                connection.readTimeout = 60_000
                connection.setRequestProperty("Accept", "application/json, text/plain, */*")
                if (token.isNotEmpty()) connection.setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toByteArray()) }
                }
                val code = connection.responseCode
                if (code !in 200..299) {
                    val message = connection.errorStream?.use { String(it.readBytes()) }.orEmpty().trim()
                    throw IOException(message.ifBlank { "HTTP $code" })
                }
                return connection.inputStream.use { it.readBytes() }
            } finally {
                connection.disconnect()
            }
        }
    }
}
