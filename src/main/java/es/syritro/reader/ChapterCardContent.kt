package es.syritro.reader

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.work.WorkInfo
import kotlinx.coroutines.CoroutineScope

/**
 * Stores the values needed to render the chapter card content.
 *
 */
internal class ChapterCardContent(
    /** Stores the selected book value. */
    private val book: SavedChapter,
    /** Stores the selected work value. */
    private val work: List<WorkInfo>,
    /** Stores the scope used for screen work. */
    private val scope: CoroutineScope,
    /** Stores the selected repo value. */
    private val repo: Repository,
    /** Stores the selected account value. */
    private val account: Account,
    /** Stores the selected state value. */
    private val state: LocalState,
    /** Stores the chapter ids selected for later queueing. */
    private val queueSelection: MutableState<Set<Int>>,
    /** Stores whether a blocking screen operation is running. */
    private val busy: MutableState<Boolean>,
    /** Stores the last user-facing error message. */
    private val error: MutableState<String?>,
) {
    /** Renders the content for the current screen state. */
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val checked = queueSelection.value.contains(book.chapter.id)
                val enabled = !busy.value
                // Remembered per book and state, so the accessibility label is rebuilt only when
                // one of them changes; it matches the visible label below.
                val selectable: SemanticsPropertyReceiver.() -> Unit = remember(book, state) {
                    { contentDescription = labelFor(book.chapter, book.series, state.libraries) }
                }
                // Reads queueSelection at call time, not when remembered, so toggles apply to the
                // current set. Adding a present id or removing an absent one leaves the set
                // unchanged.
                val select: (Boolean) -> Unit = remember(book) {
                    { selected ->
                        queueSelection.value = if (selected) {
                            queueSelection.value + book.chapter.id
                        } else {
                            queueSelection.value - book.chapter.id
                        }
                    }
                }
                DisplayCheckbox(
                    checked = checked,
                    onCheckedChange = select,
                    modifier = Modifier.semantics(properties = selectable),
                    enabled = enabled,
                )
                // Takes the row width left after the checkbox.
                Column(Modifier.weight(1f)) {
                    Text(book.series.name)
                    Text(
                        labelFor(book.chapter, book.series, state.libraries),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Text(
                book.state,
                style = MaterialTheme.typography.bodySmall,
            )
            // Remembered per book, so the same lambda is passed on each recomposition until the
            // book changes.
            val progress = remember(book) { { progressFraction(book, state.progress[book.chapter.id]) } }
            DisplayProgress(progress, Modifier.fillMaxWidth())
            // A download is active while an unfinished job carries this chapter's tag.
            val active = work.any { item ->
                item.tags.contains(Jobs.downloadTag(account.key, book.chapter.id)) &&
                    !item.state.isFinished
            }
            // Keyed on active, so the action is rebuilt when a download starts or finishes and the
            // button acts on the current state.
            val toggle = remember(scope, active, repo, account, book) {
                downloadAction(scope, repo, account, book, active, busy, error)
            }
            // Like the checkbox, the button stays disabled while a blocking operation runs.
            DisplayTextButton(
                onClick = toggle,
                enabled = !busy.value,
                content = { DownloadLabel(active) },
            )
        }
    }
}
