package es.syritro.reader

import android.content.Intent
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import es.syritro.reader.stubs.KavitaStandIn
import java.io.File
import java.nio.file.Files
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/** The Kavita stand-in on a fresh copy of the test folder, WorkManager's test driver, and the app's Repository. */
class Kavita : ExternalResource() {
    val dir: File = Files.createTempDirectory("kavita").toFile().also { File("src/test/resources/kavita").copyRecursively(it) }
    val server = KavitaStandIn(dir, mapOf("lector" to "secreto"))
    lateinit var url: String
    val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    val repo get() = repository(context)

    override fun before() {
        reviveComposeMain()
        url = server.start()
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    private val started = mutableListOf<ActivityScenario<MainActivity>>()

    override fun after() {
        started.forEach { it.close() }
        server.stop()
        dir.deleteRecursively()
    }

    fun signIn(): Account = runBlocking { repo.login(url, "lector", "secreto") }

    fun store(account: Account) = repo.store(account.key)

    fun launch(intent: Intent = Intent(context, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent).also { started += it }
}

/**
 * Compose's main dispatcher outlives Robolectric's reset of the main looper between tests; a dispatch the reset
 * dropped leaves it stalled, and Compose's snapshot changes unapplied. Running its callback once frees it.
 */
internal fun reviveComposeMain() {
    val main = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
    (main.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(main) as Runnable).run()
}
