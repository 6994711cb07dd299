/*
 * Invoking it stores the chapter's id in the shared nullable reader state.
 */
package es.syritro.reader

import androidx.compose.runtime.MutableState

class ChapterOpenAction(private val book: SavedChapter, private val reader: MutableState<Int?>): () -> Unit{
    override fun invoke() {
        reader.value = book.chapter.id
    }
}
