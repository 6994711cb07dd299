/*
 * Renders the last item of the continuous reader list, a column at least one viewport tall that
 * reports whether the volume is complete and offers a finish button. The heading and the message
 * both compare readablePages with chapter.pages. The button's condition is separate: it uses
 * total, not readablePages, and also checks every stored image bound.
 */
package es.syritro.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * boxWithConstraints supplies the viewport height, and dimensions holds the bounds measured for
 * the pages above.
 */
internal class ContinuousReaderItem(
    private val boxWithConstraints: BoxWithConstraintsScope,
    private val chapter: SavedChapter,
    private val total: Int,
    private val onComplete: () -> Unit,
    private val dimensions: MutableState<List<ImageBounds>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The minimum height of maxHeight lets this item fill the screen by itself once it is
        // scrolled into view.
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(min = boxWithConstraints.maxHeight)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // With 18 of 20 pages readable, this shows the waiting heading, and the message below
            // reads "18/20 disponibles · " followed by the chapter state.
            Text(
                if (chapter.readablePages == chapter.chapter.pages) {
                    "Fin del tomo"
                } else "Esperando más páginas",
                style = MaterialTheme.typography.titleLarge
            )
            // The complete text can appear while the button condition is false, for example with
            // readablePages 20 but total 19. An empty dimensions list passes the all check.
            Text(
                if (chapter.readablePages == chapter.chapter.pages) {
                    "El tomo se marca leído al pulsar Terminado; no al cargar la última imagen."
                } else "${chapter.readablePages}/${chapter.chapter.pages} disponibles · " +
                        chapter.state
            )
            // Finishing is only allowed once every page is present and all image bounds are valid
            DisplayButton(
                onComplete,
                Modifier.testTag("continuous-finish"),
                total == chapter.chapter.pages &&
                        dimensions.value.all { it.valid }
            ) {
                // The button carries the test tag continuous-finish.
                Text("Terminado")
            }
        }
    }
}
