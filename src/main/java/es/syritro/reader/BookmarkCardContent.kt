/*
 * Renders the card body for one bookmark from the bookmark itself plus the shared local state,
 * which supplies the chapter/series lookup and the preferLocalChanges setting. Shown in order:
 * title, series name, pending status, any error, and then at most one group of action buttons. A
 * conflict shows a warning with resolve buttons (local and/or remote). A pending deletion outside
 * a shown conflict instead offers a discard button.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Card body for one bookmark; reading state.value while composing makes the card recompose
 * when the local state changes.
 */
internal class BookmarkCardContent(
    private val bookmark: Bookmark,
    private val scope: CoroutineScope,
    private val repository: Repository,
    private val account: Account,
    private val demo: Boolean,
    private val store: Store,
    private val state: State<LocalState>,
    private val snackbar: SnackbarHostState
) : @Composable (ColumnScope) -> Unit {

    /**
     * The cardScope receiver is not used; the content is laid out in its own padded Column.
     */
    @Composable
    override fun invoke(cardScope: ColumnScope) {
        Column(Modifier.padding(16.dp)) {
            Text("Marcador · ${bookmark.title}", fontWeight = FontWeight.Bold)
            // Falls back to orEmpty() when the chapter is not loaded or has no series.
            Text(state.value.chapters[bookmark.chapterId]?.series?.name.orEmpty())
            Text(if (bookmark.deleted) "Eliminación pendiente" else "Guardado en el móvil · pendiente de sincronizar")
            // The error is hidden while an unrestored conflict is settled in favour of local changes
            val message = if (!bookmark.conflict || !state.value.settings.preferLocalChanges || bookmark.restored) bookmark.error else null
            if (message != null) Text(message, color = MaterialTheme.colorScheme.error)
            // This is the same test as the error rule above. Example: conflict=true,
            // preferLocalChanges=true, restored=false skips this block, so the error and buttons
            // stay hidden, and a deleted bookmark falls through to discard.
            if (bookmark.conflict && !(state.value.settings.preferLocalChanges && !bookmark.restored)) {
                Text("La API no informa de la fecha de edición. No elegimos una versión por su hora de descarga.", style = MaterialTheme.typography.bodySmall)
                val chapter = state.value.chapters[bookmark.chapterId]
                // Keeping the local copy is offered only for a non-deleted bookmark whose chapter
                // is loaded and marked epub.
                if (!bookmark.deleted && chapter != null && chapter.epub) DisplayTextButton(ResolveLocalAction(repository = repository, account = account, bookmark = bookmark, demo = demo, scope = scope, snackbar = snackbar), content = BookmarkButtonLabels.keepLocal)
                // Taking the remote version is offered for every shown conflict, deleted or not.
                DisplayTextButton(ResolveRemoteAction(repository = repository, account = account, bookmark = bookmark, demo = demo, scope = scope, snackbar = snackbar), content = BookmarkButtonLabels.useKavita)
            } else if (bookmark.deleted) DisplayTextButton(DeleteBookmarkAction(store, bookmark, repository, account), content = BookmarkButtonLabels.discard)
        }
    }
}
