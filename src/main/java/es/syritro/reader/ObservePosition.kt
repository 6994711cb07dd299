/*
 * Watches the lazy list for the visible reading position and saves it once the list has rested
 * there, rechecking on the main thread before saving.
 */
package es.syritro.reader

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.withContext

/**
 * Suspends until cancelled, since collecting a snapshotFlow does not complete by itself.
 */
internal suspend fun observePosition(
    listState: LazyListState,
    totalPages: Int,
    isPositioned: MutableState<Boolean>,
    isJumping: MutableState<Boolean>,
    store: Store,
    chapterId: Int,
    latestOnPositionChanged: State<(Int, Float) -> Unit>,
) {
                // The flow re-runs whenever snapshot state read by visiblePosition changes;
                // repeats are dropped, a value passes only after 250 ms without change, and nulls
                // are skipped.
                snapshotFlow { visiblePosition(listState, totalPages, isPositioned, isJumping) }
                    .distinctUntilChanged()
                    .debounce(250)
                    .filterNotNull()
                    .collect { position ->
                withContext(Dispatchers.Main.immediate) {
                    // Save only if the list still shows the debounced position.
                    if (
                        visiblePosition(listState, totalPages, isPositioned, isJumping) ==
                        position
                    ) {
                        saveProgress(store, chapterId, latestOnPositionChanged, position)
                    }
                }
            }
}
