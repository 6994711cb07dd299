package es.syritro.reader

import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import es.syritro.reader.stubs.KavitaStandIn
import java.io.File
import java.nio.file.Files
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
        url = server.start()
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    override fun after() {
        server.stop()
        dir.deleteRecursively()
    }

    fun signIn(): Account = runBlocking { repo.login(url, "lector", "secreto") }

    fun store(account: Account) = repo.store(account.key)

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)
}
