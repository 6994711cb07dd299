/*
 * Restores a backup into the store on the IO dispatcher, then clears the pending restore and sets
 * the notice.
 */
package es.syritro.reader

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun personalHubRestoreBackup(store: Store, backup: ReadingBackup, restoreState: MutableState<ReadingBackup?>, noticeState: MutableState<String?>) {
    withContext(Dispatchers.IO) { personalHubRestoreIo(store, backup) }
    // Runs only after the restore returns without throwing.
    restoreState.value = null
    noticeState.value = "Copia restaurada. Revisa Progreso; las descargas actuales se conservan."
}
