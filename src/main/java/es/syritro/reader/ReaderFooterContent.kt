/*
 * Draws the reader's footer: a download notice while the chapter is still incomplete, a page
 * slider, and a row with back, page-selector and forward buttons. While the slider is dragged,
 * only `sliderPage` changes. The page change happens once, on release, through `changePage`. The
 * buttons call `previousPage`, `nextPage`, `complete` or `navigate`, passing along the shared
 * state holders they receive. `page`, `step` and `total` decide the page label and whether the
 * last button reads "Siguiente" or "Menú".
 */
package es.syritro.reader

import android.view.accessibility.AccessibilityManager
import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
internal fun ReaderFooter(
    chapter: SavedChapter,
    total: Int,
    sliderPage: MutableFloatState,
    voice: VoicePlayback,
    account: Account,
    id: Int,
    turnFrame: MutableState<PageTurnFrame?>,
    store: Store,
    continuous: Boolean,
    step: Int,
    waitingPage: MutableState<Int?>,
    waitingAnchor: MutableState<String?>,
    imageJump: MutableState<ImageJump?>,
    page: MutableIntState,
    repo: Repository,
    scrollTarget: MutableState<String?>,
    animateTurn: MutableState<Boolean>,
    settings: ReadingSettings,
    accessibility: AccessibilityManager?,
    controls: MutableState<Boolean>,
    ready: MutableState<Boolean>,
    web: MutableState<WebView?>,
    lastPosition: MutableState<String?>,
    controlEpoch: MutableIntState,
    displayMode: DisplayMode,
    navigatorSection: MutableState<String>,
    showToc: MutableState<Boolean>,
    onNext: (Int) -> Unit,
    finish: MutableState<Boolean>,
) {
    Column(
        Modifier
            .navigationBarsPadding()
            .padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Shown only while `chapter.ready` is false, so readers know the count of pages available
        // so far, e.g. "3/10 descargadas".
        if (!chapter.ready) {
            Text(
                "${chapter.readablePages}/$total descargadas · puedes seguir leyendo lo disponible",
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // `coerceAtLeast(1)` keeps the range from being empty or inverted when `total` is 0 or 1.
        // For example, total 1 gives 0..1, but the slider is then disabled by `total > 1`, while
        // total 10 gives 0..9. With `steps = 0` the value is continuous, and on release `toInt()`
        // truncates it, so 4.7 jumps to page index 4.
        Slider(
            value = sliderPage.floatValue,
            onValueChange = { sliderPage.floatValue = it },
            enabled = total > 1,
            valueRange = 0f..(total - 1).coerceAtLeast(1).toFloat(),
            steps = 0,
            // Jump to the released slider position and keep the controls visible a while longer.
            onValueChangeFinished = {
                changePage(
                    voice, account, id, total, store, chapter, continuous, step, repo, settings,
                    accessibility, turnFrame, ready, waitingPage, waitingAnchor, imageJump, page,
                    web, scrollTarget, lastPosition, animateTurn, controls,
                    sliderPage.floatValue.toInt(),
                )
                controlEpoch.intValue = controlEpoch.intValue + 1
            },
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // `&&` binds tighter than `||`, so back is enabled when `page > 0` or an e-ink EPUB
            // chapter is shown, and in both cases only when ready and no turn frame is pending.
            DisplayTextButton(
                {
                    previousPage(
                        displayMode, chapter, step, ready, turnFrame, web, page, voice, account, id,
                        total, store, continuous, repo, settings, accessibility, waitingPage,
                        waitingAnchor, imageJump, scrollTarget, lastPosition, animateTurn, controls,
                    )
                },
                enabled = (page.intValue > 0 || displayMode.eink && chapter.epub) &&
                    ready.value &&
                    turnFrame.value == null,
            ) {
                Text("Anterior", maxLines = 1)
            }
            // Opens the navigator on its "pages" section instead of turning a page.
            DisplayTextButton(
                { navigate(navigatorSection, showToc, "pages") },
                Modifier.testTag("reader-page-selector"),
            ) {
                // Label is one-based. Page 4 with step 2 and total 10 shows "5-6/10". Page 9
                // clamps `last` to 10, equal to `first`, so it shows "10/10".
                val first = page.intValue + 1
                val last = minOf(page.intValue + step, total)
                Text(if (last > first) "$first-$last/$total" else "$first/$total", maxLines = 1)
            }
            // Forward stays available while another step fits before the end. At page 8, step 2,
            // total 10, 8+2 is not below 10, so "Menú" appears instead.
            if (page.intValue + step < total) {
                // Unlike back, this button checks only `ready`, not `turnFrame`.
                DisplayTextButton(
                    {
                        nextPage(
                            displayMode, chapter, step, total, ready, turnFrame, web, page, voice,
                            account, id, store, continuous, repo, settings, accessibility,
                            waitingPage, waitingAnchor, imageJump, scrollTarget, lastPosition,
                            animateTurn, controls, onNext, finish,
                        )
                    },
                    enabled = ready.value,
                ) {
                    Text("Siguiente", maxLines = 1)
                }
            } else {
                // On the final step, the button hands off to `complete` with the chapter, `onNext`
                // and `finish` state rather than turning a page.
                DisplayTextButton(
                    {
                        complete(
                            store, id, total, voice, account, repo, chapter, settings, onNext,
                            turnFrame, waitingPage, finish, controls,
                        )
                    },
                    enabled = ready.value,
                ) {
                    Text("Menú", maxLines = 1)
                }
            }
        }
    }
}
