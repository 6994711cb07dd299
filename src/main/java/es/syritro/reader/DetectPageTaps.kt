/*
 * Reports each tap as a fraction of the element's width to whichever callback latestTap holds at
 * that moment.
 */
package es.syritro.reader

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectPageTaps(
    latestTap: State<(Float) -> Unit>,
) = detectTapGestures { offset ->
    latestTap.value(offset.x / size.width.coerceAtLeast(1))
}
