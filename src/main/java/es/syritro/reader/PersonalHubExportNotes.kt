/*
 * Writes the store's notes as Markdown to the URI on the IO dispatcher; the notice is set only if
 * that write returns.
 */
package es.syritro.reader

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun personalHubExportNotes(repo: Repository, uri: Uri, store: Store, noticeState: MutableState<String?>) {
    withContext(Dispatchers.IO) { writeNotesFile(repo, uri, store) }
    noticeState.value = "Notas exportadas en Markdown."
}
