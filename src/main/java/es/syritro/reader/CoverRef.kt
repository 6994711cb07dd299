/*
 * Names one cover and maps it to its API image path and a local file.
 */
package es.syritro.reader

import java.io.File

data class CoverRef(val kind: String, val id: Int) {
    init {
        require(kind in setOf("series", "volume", "chapter") && id > 0)
    }
    val path get() = "api/Image/$kind-cover?${kind}Id=$id"
    /**
     * Series covers come from the store; other kinds go under covers/ in the root, which is
     * created first.
     */
    fun file(store: Store) = when (kind) {
        "series" -> store.coverFile(id)
        else -> File(store.root, "covers/${kind}-$id.img").apply {
            parentFile?.mkdirs()
        }
    }
}
