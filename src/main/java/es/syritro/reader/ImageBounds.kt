/*
 * Sizes an image for a viewport: displayHeight keeps the aspect ratio at the viewport width, and
 * decodeSize shrinks that box to stay within decode limits.
 */
package es.syritro.reader

import kotlin.math.min
import kotlin.math.roundToInt

data class ImageBounds(val width: Int, val height: Int) {
    val valid: Boolean get() = width in 1..20_000 && height in 1..20_000

    fun displayHeight(viewportWidth: Int): Int {
        // Zero, negative or oversized dimensions fall back to a square box the viewport width
        // tall.
        if (!valid) return viewportWidth
        return (viewportWidth.toDouble() * height / width).coerceIn(1.0, 30_000.0).roundToInt()
    }

    fun decodeSize(viewportWidth: Int): Pair<Int, Int> {
        val displayHeight = displayHeight(viewportWidth)
        // Example: image 1000x5000 at viewport 1080 gives display 5400; scale is min(1, 1.896,
        // 0.7585), so decoding is 819x4096.
        val scale = min(1.0, min(2_048.0 / viewportWidth.coerceAtLeast(1), 4_096.0 / displayHeight))
        return (viewportWidth * scale).roundToInt().coerceAtLeast(1) to (displayHeight * scale).roundToInt().coerceAtLeast(1)
    }
}
