/*
 * Saves a backup of the account and store to the URI on the IO dispatcher, then sets the notice.
 */
package es.syritro.reader

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun personalHubExport(repo: Repository, uri: Uri, account: Account, store: Store, noticeState: MutableState<String?>) {
    withContext(Dispatchers.IO) { writeBackupFile(repo, uri, account, store) }
    // Skipped if the write throws.
    noticeState.value = "Copia guardada. No contiene contraseña ni archivos de libros."
}
