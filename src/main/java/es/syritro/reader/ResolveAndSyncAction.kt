/*
 * Resolves entry id with the flag true and then syncs the account, both inside one homePerform
 * block.
 */
package es.syritro.reader

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class ResolveAndSyncAction(
    private val repository: Repository,
    private val account: Account,
    private val id: Int,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState
) : () -> Unit {

    override fun invoke() {
        scope.homePerform(snackbar) {
            // Sync runs only after resolve returns; if resolve throws, sync is skipped.
            repository.resolve(account.key, id, true)
            repository.sync(account.key)
        }
    }
}
