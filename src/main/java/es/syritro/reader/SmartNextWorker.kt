/*
 * Background job that reads an account and chapter from its work input and passes them to
 * DiscoveryJobs.prepareNext, turning errors into retry or failure.
 */
package es.syritro.reader

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

class SmartNextWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // A missing account fails the job at once, with no retry.
        val account = inputData.getString("account") ?: return Result.failure()
        return try {
            // The chapter defaults to 0 when the input lacks it.
            DiscoveryJobs.prepareNext(repository(applicationContext), account, inputData.getInt("chapter", 0))
            Result.success()
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation stops the work instead of being counted as a
            // failed attempt.
            throw error
        } catch (error: Exception) {
            // runAttemptCount starts at 0, so attempts 0 and 1 retry and attempt 2 fails, giving
            // at most three runs.
            if (runAttemptCount < 2) Result.retry() else Result.failure()
        }
    }
}
