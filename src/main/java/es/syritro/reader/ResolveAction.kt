/*
 * Resolves entry id for the current account with the flag false, running the repository call
 * through homePerform on the given scope and snackbar.
 */
package es.syritro.reader

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class ResolveAction(
    private val repository: Repository,
    private val account: Account,
    private val id: Int,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState
) : () -> Unit {

    override fun invoke() {
        scope.homePerform(snackbar) { repository.resolve(account.key, id, false) }
    }
}
