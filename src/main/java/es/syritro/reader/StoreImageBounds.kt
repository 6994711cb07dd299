/*
 * Replaces the held bounds list wholesale with the given one, rather than appending.
 */
package es.syritro.reader

import androidx.compose.runtime.MutableState

internal fun storeImageBounds(
    bounds: List<ImageBounds>,
    dimensions: MutableState<List<ImageBounds>>,
) {
                        dimensions.value = bounds
}
