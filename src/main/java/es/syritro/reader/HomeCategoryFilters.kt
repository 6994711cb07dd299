/*
 * Builds the category filter chips for the home grid. Each series is mapped to a category using
 * the libraries, and picking a chip writes that category into selectedCategory.
 */
package es.syritro.reader

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class HomeCategoryFilters(private val selectedCategory: MutableState<String>, private val state: State<LocalState>) {

    @Composable
    fun LazyGridItemScope.Content() {
        // distinct keeps first-seen order, so two series in one category yield a single chip.
        val categories = state.value.series.map {
            category(
                it,
                state.value.libraries
            )
        }.distinct()
        CategoryFilters(categories, selectedCategory.value) { selectedCategory.value = it }
    }
}
