package es.syritro.reader

import android.net.Uri

/**
 * Renders the current store state as Markdown and writes it as UTF-8.
 */
internal fun writeNotesFile(repo: Repository, uri: Uri, store: Store) {
    // "wt" truncates whatever the target already contains.
    repo.context.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(notesMarkdown(store.get()).toByteArray(Charsets.UTF_8)) }
}
