/*
 * Lays out a horizontally scrolling row of library filter chips for the home grid. The leading
 * chip stands for the value 0, and each later chip stands for one library's id. All chips share
 * selectedLibrary, and a chip shows as selected when its value matches the stored one.
 */
package es.syritro.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

class HomeLibraryRow(private val selectedLibrary: androidx.compose.runtime.MutableIntState, private val state: State<LocalState>) {
    @Composable
    fun LazyGridItemScope.Content() {

                    LazyRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        flingBehavior = displayFling()
                    ) {
                        item { HomeLibraryHeader(selectedLibrary).Content() }
                        // The item count and the index lookup inside HomeLibraryItems both read
                        // state.value.libraries, so indices stay within the list read here.
                        items(state.value.libraries.size) {
                            HomeLibraryItems(selectedLibrary, state).Content(it)
                        }
                    }

    }
}

class HomeLibraryHeader(private val selectedLibrary: androidx.compose.runtime.MutableIntState){
    @Composable
    fun Content(){
        // Selected when selectedLibrary holds 0; its label reads "all".
        FilterChip(
            selected = selectedLibrary.intValue == 0,
            onClick = { selectedLibrary.intValue = 0 },
            label = {
                Text(
                    "Todas",
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
            })
    }
}

class HomeLibraryItems(private val selectedLibrary: androidx.compose.runtime.MutableIntState, private val state: State<LocalState>) {
    @Composable
    fun Content(index: Int) {
        // get throws for an index outside the list, so the index must come from the items count
        // above.
        val library = state.value.libraries.get(index)
        // Unlike the header, the label has no ellipsis or maxLines, only softWrap off, so a long
        // name widens the chip.
        FilterChip(
            selected = selectedLibrary.intValue == library.id,
            onClick = { selectedLibrary.intValue = library.id },
            label = { Text(library.name, softWrap = false) }
        )
    }
}
