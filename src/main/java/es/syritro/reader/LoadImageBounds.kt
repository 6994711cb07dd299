/*
 * Measures pages missing from the given bounds by reading each page file's size header, returning
 * bounds for only those new pages, in page order.
 */
package es.syritro.reader

import android.graphics.BitmapFactory
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/**
 * With 3 bounds and 10 pages, indexes 3 to 9 are read; with dimensions at or past totalPages the
 * list is empty.
 */
internal fun CoroutineScope.loadImageBounds(
    dimensions: List<ImageBounds>,
    totalPages: Int,
    store: Store,
    chapterId: Int,
) = (dimensions.size until totalPages).map { pageIndex ->
                    ensureActive()
                    // Reads only the image size, without decoding the pixels.
                    BitmapFactory.Options().apply {
                        inJustDecodeBounds = true
                BitmapFactory.decodeFile(
                    File(store.chapterDir(chapterId), "$pageIndex.img").path,
                    this,
                )
                    }.let { options ->
                ImageBounds(options.outWidth, options.outHeight)
            }
        }
