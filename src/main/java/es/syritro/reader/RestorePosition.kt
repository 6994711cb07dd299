/*
 * Scrolls the list to a requested page once page bounds exist, restoring the saved offset within
 * that page only for the first unrevised jump, then flags the list as positioned and notifies the
 * caller.
 */
package es.syritro.reader

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restorePosition(
    dimensions: MutableState<List<ImageBounds>>,
    requestedJump: ImageJump,
    savedPosition: ImagePosition?,
    listState: LazyListState,
    columnWidth: Int,
    isJumping: MutableState<Boolean>,
    isPositioned: MutableState<Boolean>,
    latestOnPositionReady: State<() -> Unit>,
) {
            // Without bounds no page height is known, so the call returns and leaves both flags
            // unchanged.
            if (dimensions.value.isEmpty()) return
    withContext(Dispatchers.Main.immediate) {
                    isJumping.value = true
                // The saved offset within the page is only restored on the first, unrevised jump.
                val scrollOffsetFraction = when {
                isPositioned.value || requestedJump.revision != 0 -> 0f
                savedPosition != null && savedPosition.page == requestedJump.page -> savedPosition.fraction
                else -> 0f
            }
                // Clamps out-of-range pages: with 10 bounds, page 12 becomes 9 and -1 becomes 0.
                val page = requestedJump.page.coerceIn(0, dimensions.value.lastIndex)
            // A page 2000 px tall at fraction 0.25 gives an offset of 500 px.
            val scrollOffset = (dimensions.value[page].displayHeight(columnWidth) * scrollOffsetFraction).roundToInt()
            listState.scrollToItem(page, scrollOffset)
                isPositioned.value = true
                isJumping.value = false
            latestOnPositionReady.value.invoke()
    }
}
