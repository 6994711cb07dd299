/*
 * Saves the continuous reader's position and stops lifecycle observation when its effect leaves
 * composition: dispose hands the captured list state, flags, store, id and position callback to
 * continuousReaderFlush, then removes the observer.
 */
package es.syritro.reader

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Every argument is captured at creation, so dispose flushes with these references rather than
 * reading them again.
 */
internal class ContinuousReaderDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val list: LazyListState,
    private val total: Int,
    private val positioned: MutableState<Boolean>,
    private val jumping: MutableState<Boolean>,
    private val store: Store,
    private val id: Int,
    private val latestPosition: State<(Int, Float) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        continuousReaderFlush(
            list,
            total,
            positioned,
            jumping,
            store,
            id,
            latestPosition
        )
        // The observer is removed only after the flush has run.
        lifecycle.removeObserver(observer)
    }
}
