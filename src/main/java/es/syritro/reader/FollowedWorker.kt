/*
 * WorkManager job that runs DiscoveryJobs.check for the account named by the "account" input
 * string, but only while that account is the repository's active one.
 */
package es.syritro.reader

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class FollowedWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Result.failure ends the work without retry, since without an account there is nothing to
        // check.
        val account = inputData.getString("account") ?: return Result.failure()
        val current = repository(applicationContext).active()
        // Work left over for a no-longer-active account finishes as success, so WorkManager does
        // not retry it.
        if (current?.key != account) return Result.success()
        DiscoveryJobs.check(repository(applicationContext), account)
        return Result.success()
    }
}
