/*
 * Each call recomputes the fraction from the chapter's current progress entry, which is null when
 * absent.
 */
package es.syritro.reader

import androidx.compose.runtime.State

internal class ChapterProgressFraction(private val book: SavedChapter, private val state: State<LocalState>) : () -> Float {
    override fun invoke(): Float {
        return progressFraction(book, state.value.progress[book.chapter.id])
    }
}
