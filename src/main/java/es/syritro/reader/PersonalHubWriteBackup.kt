package es.syritro.reader

import android.net.Uri

/**
 * A null stream throws first; the store is read only after opening.
 */
internal fun writeBackupFile(repo: Repository, uri: Uri, account: Account, store: Store) {
    // "wt" truncates whatever the target already contains.
    repo.context.contentResolver.openOutputStream(uri, "wt")!!.use { Backups.write(account, store.get(), it) }
}
