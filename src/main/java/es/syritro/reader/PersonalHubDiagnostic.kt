/*
 * Writes a diagnostic report built from store state, SDK level and app version to the URI, then
 * sets the notice.
 */
package es.syritro.reader

import android.net.Uri
import android.os.Build
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun personalHubDiagnostic(store: Store, refresh: EinkRefresh?, repo: Repository, uri: Uri, noticeState: MutableState<String?>) {
    val state = store.get()
    val report = Diagnostics.report(state, Build.VERSION.SDK_INT, BuildConfig.VERSION_NAME, refresh?.diagnostic())
    withContext(Dispatchers.IO) { writeDiagnosticFile(repo, uri, report) }
    // Reached only if the write returned; a thrown error skips the notice.
    noticeState.value = "Diagnóstico exportado. No se ha enviado automáticamente."
}
