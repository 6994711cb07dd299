/*
 * Lets a lazy grid call a span function written per item by index, with each call reading the item
 * at that index in items.
 */
package es.syritro.reader

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class SpanLambda<T>(val span: (LazyGridItemSpanScope, T) -> GridItemSpan, val items: List<T>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
