/*
 * Shows one page of a chapter in a lazy list and fixes the page's box height from its stored
 * bounds before any image is decoded. When the bounds at this index are not valid, it shows a
 * message instead of loading the page. Otherwise it builds a cached Coil request for the page file
 * and passes it to DisplayImage. DisplayImage's success and error callbacks set a per-index flag
 * that decides whether a fallback message is drawn over the image.
 */
package es.syritro.reader

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import coil.request.ImageRequest
import java.io.File
import kotlin.collections.getOrNull

@Composable
fun LazyItemScope.ContinuousPageItem(
    index: Int,
    density: Density,
    dimensions: MutableState<List<ImageBounds>>,
    width: Int,
    store: Store,
    id: Int,
    context: Context,
) {
    // An index past the end of the list falls back to ImageBounds(0, 0), so the item still lays
    // out.
    val bounds = dimensions.value.getOrNull(index) ?: ImageBounds(0, 0)
    val height = with(density) { bounds.displayHeight(width).toDp() }
    Box(
        Modifier.fillMaxWidth().height(height).testTag("continuous-page-$index"),
        contentAlignment = Alignment.Center,
    ) {
        if (!bounds.valid) {
            Text(
                "No se puede abrir la página ${index + 1}. Vuelve a descargar este tomo.",
                Modifier.padding(24.dp),
            )
            return@Box
        }
        // Keyed on index, so a slot reused for a different page starts with no failure shown.
        val failed = remember(index) { mutableStateOf(false) }
        val file = File(store.chapterDir(id), "$index.img")
        val decodeSize = bounds.decodeSize(width)
        // The file's modification time and the decode size are keys here and in the memory cache
        // key, so a rewritten page or a new width gets a fresh request and bitmap instead of a
        // stale one.
        val request = remember(file, file.lastModified(), decodeSize) {
            ImageRequest.Builder(context)
                .data(file)
                .memoryCacheKey(
                    "${file.path}:${file.lastModified()}:${decodeSize.first}:${decodeSize.second}",
                )
                .size(decodeSize.first, decodeSize.second)
                .build()
        }
        DisplayImage(
            request = request,
            contentDescription = "Página ${index + 1}",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
            onSuccess = { failed.value = false },
            onError = { failed.value = true },
        )
        // This is drawn after the image inside the centred Box, so the message sits on top of it.
        if (failed.value) {
            Text(
                "No se pudo mostrar esta página. Prueba el modo Página completa.",
                Modifier.padding(24.dp),
            )
        }
    }
}
