/*
 * Draws the body of a card for one reading position still waiting to sync. It shows a title, the
 * page saved on this phone next to either the Kavita page or a "not yet sent" note, and any error
 * message. The text comes from pending, and the chapter is looked up by id in state. When the two
 * positions conflict and the user must choose, two buttons appear. They pass the same repository,
 * account, id, scope and snackbar to keepLocalPosition or discardLocalPosition.
 */
package es.syritro.reader

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.PendingCardContent(
    id: Int,
    pending: Pending,
    scope: CoroutineScope,
    repository: Repository,
    account: Account,
    state: State<LocalState>,
    snackbar: SnackbarHostState,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        val item = state.value.chapters[id]
        // Falls back to "Lectura " plus the id when the chapter is missing or has no series, so id
        // 12 with no chapter shows "Lectura 12".
        Text(text = item?.series?.name ?: ("Lectura " + id), fontWeight = FontWeight.Bold)
        Text(text = "En este móvil: " + pending.local.pageNum + " · " + if (pending.conflict != null) "En Kavita: " + pending.conflict.pageNum else "Pendiente de enviar")
        val error = pending.error
        if (error != null) {
            Text(text = error, color = MaterialTheme.colorScheme.error)
        }
        // The user only has to choose when local changes are not preferred automatically or the entry was restored
        if (pending.conflict != null && (!state.value.settings.preferLocalChanges || pending.restored)) {
            Text("También cambió en otro dispositivo. Elige qué posición conservar.", Modifier.padding(top = 8.dp))
            // The callback is keyed on the values it captures, so a new one is made only when one
            // of them changes, and DisplayTextButton gets the same lambda across recompositions.
            val keepLocal = remember(scope, repository, account, id) {
                { keepLocalPosition(repository, account, id, scope, snackbar) }
            }
            DisplayTextButton(keepLocal) {
                Text("Conservar la de este móvil")
            }
            val discardLocal = remember(scope, repository, account, id) {
                { discardLocalPosition(repository, account, id, scope, snackbar) }
            }
            DisplayTextButton(discardLocal) {
                Text("Usar la de Kavita")
            }
        }
    }
}
