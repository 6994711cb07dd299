package es.syritro.reader

import android.net.Uri

/**
 * A null stream from the resolver throws NullPointerException before anything is written.
 */
internal fun writeDiagnosticFile(repo: Repository, uri: Uri, report: String) {
    // "wt" truncates whatever the target already contains.
    repo.context.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(report.toByteArray(Charsets.UTF_8)) }
}
