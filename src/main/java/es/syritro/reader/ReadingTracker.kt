/*
 * Times reading of one page at a time with a replaceable clock (monotonic elapsed time by default)
 * and reports each measured interval to readingTime for this chapter.
 */
package es.syritro.reader

import android.os.SystemClock

class ReadingTracker(
    private val store: Store,
    private val chapterId: Int,
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
) {
    private var page: Int = 0
    private var started: Long? = null

    // Closes any open interval first, so its time is charged to the previous page, not the new
    // one.
    fun start(page: Int) {
        stop()
        this.page = page
        started = clock()
    }

    // Does nothing while stopped; resetting the mark to now means repeated samples never count the
    // same time twice.
    fun sample() {
        val last = started ?: return
        val now = clock()
        readingTime(store, chapterId, page, now - last)
        started = now
    }

    fun stop() {
        sample()
        started = null
    }
}
