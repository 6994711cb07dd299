/*
 * Renders one personal collection as a card body: a title row with a delete button, then one row
 * per series in the collection. Tapping a series name calls open, and the close icon removes that
 * series from the collection through store. Deleting the collection only sets the shared
 * deleteCollection state.
 */
package es.syritro.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PersonalHubCardContent(
    private val allSeries: List<Series>,
    private val collection: PersonalCollection,
    private val deleteCollection: MutableState<PersonalCollection?>,
    private val open: (Series) -> Unit,
    private val store: Store,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f lets the title take the spare width, which pushes the delete icon to
                // the row's end.
                Text(collection.name, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)

                // Asks for confirmation before the collection is deleted
                DisplayIconButton({ deleteCollection.value = collection }) {
                    Icon(Icons.Default.Delete, contentDescription = collection.name)
                }
            }

            // The list follows allSeries order, not seriesIds order, and ids with no matching
            // series are skipped.
            val items = allSeries.filter { it.id in collection.seriesIds }
            // When the list is empty, forEach below draws nothing, so this hint is the only
            // content after the title.
            if (items.isEmpty()) Text("Añade obras desde su catálogo.")
            items.forEach { series ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    DisplayTextButton({ open(series) }, Modifier.weight(1f)) {
                        Text(series.name)
                    }
                    // Removal is sent to the store at once, with no confirmation step.
                    DisplayIconButton({ store.removeFromCollection(collection.id, series.id) }) {
                        Icon(Icons.Default.Close, contentDescription = series.name)
                    }
                }
            }
        }
    }
}
