/*
 * Shows one saved chapter as a card: a small cover with the series name beside it, then the
 * chapter label, a progress bar and a line about offline availability. Everything except the
 * shared LocalState is fixed when the card is built. Content reads libraries and progress through
 * state.value, so a new LocalState value recomposes the label and the progress bar.
 */
package es.syritro.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

class ChapterCard(private val book: SavedChapter, private val state: State<LocalState>, private val repository: Repository, private val account: Account?, private val online: Boolean, private val network: NetworkState) {
    @Composable
    fun Content() {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.Top, Alignment.Start) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Asks for the chapter's own cover and names the series cover as fallbackRef. The
                // online flag and network.generation go to Cover with each request.
                Cover(
                    repository,
                    account,
                    CoverRef("chapter", book.chapter.id),
                    labelFor(book.chapter, book.series, state.value.libraries),
                    Modifier.size(44.dp, 64.dp),
                    online,
                    network.generation,
                    fallbackRef = CoverRef(
                        "series",
                        book.series.id
                    )
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    text = book.series.name,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
            // The same labelFor call as the cover's label, with the same arguments, so both show
            // identical text.
            Text(
                text = labelFor(
                    book.chapter,
                    book.series,
                    state.value.libraries
                ),
                modifier = Modifier.padding(vertical = 6.dp),
                style = MaterialTheme.typography.bodySmall
            )
            // The fraction goes in as a () -> Float object, not a number, so the value comes from
            // state each time DisplayProgress invokes it.
            DisplayProgress(
                ChapterProgressFraction(
                    book,
                    state
                ),
                Modifier.fillMaxWidth()
            )
            // A ready chapter reads "available offline". Otherwise the line shows downloaded pages
            // over total pages, so 12 of 30 pages gives "Lectura parcial · 12/30".
            Text(
                text = if (book.ready) "Disponible sin conexi\u00f3n" else "Lectura parcial \u00b7 ${book.downloadedPages}/${book.chapter.pages}",
                color = Green,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
