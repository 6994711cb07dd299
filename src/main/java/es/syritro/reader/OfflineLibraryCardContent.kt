/*
 * Renders one offline library card for a reading unit. The card has a header with a selection
 * checkbox, the series cover and title/status text. Below it is a status line and progress bar for
 * each of the unit's chapters that is in the download queue, then a wrapping row of queue actions.
 * The selection, busy, error, removal-confirmation and queue-only flags are MutableState values
 * held by the caller, and the card passes them through to QueueRowContent.
 */
package es.syritro.reader

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.work.WorkInfo
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun OfflineLibraryCardContent(
    unit: ReadingUnit,
    repo: Repository,
    account: Account,
    online: Boolean,
    generation: Int,
    series: Series,
    selected: MutableState<Set<String>>,
    busy: MutableState<Boolean>,
    local: LocalState,
    open: (Int) -> Unit,
    work: List<WorkInfo>,
    scope: CoroutineScope,
    error: MutableState<String?>,
    confirmRemove: MutableState<Set<Int>>,
    queueOnly: MutableState<Boolean>,
) {
    Column(Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The checkbox is disabled while busy is true, and its semantics carry the unit key so
            // each card's checkbox can be told apart.
            DisplayCheckbox(
                checked = unit.key in selected.value,
                enabled = !busy.value,
                onCheckedChange = { unit.toggle(selected) },
                modifier = Modifier.semantics { this[UnitSemanticsKey] = unit.key },
            )
            // The cover is referenced by the series id, not the unit key.
            Cover(repo, account, unit.cover, unit.title, Modifier.size(height = 76.dp, width = 52.dp), online, generation, CoverRef("series", series.id))
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(unit.title, fontWeight = FontWeight.Bold)
                Text(unit.readingLabel(local), color = Green)
                Text(
                    if (unit.ready(local)) "Disponible sin conexión" else "Descarga incompleta",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Chapters with no entry in local.chapters are dropped, so only chapters with local state
        // can show progress or reach the queue row.
        val items = unit.chapters.mapNotNull { local.chapters[it.id] }
        val active = items.filter { it.inQueue }
        active.forEach { chapter ->
            Text(
                chapter.state.takeIf { active.size == 1 } ?: "${chapter.chapter.label}: ${chapter.state}",
                modifier = Modifier.testTag("download-status-${chapter.chapter.id}"),
                style = MaterialTheme.typography.bodySmall,
            )
            // Progress is passed as a lambda rather than read here.
            DisplayProgress({ chapter.progress }, Modifier.fillMaxWidth())
        }
        // Only the queued chapters are handed to the queue row as items.
        FlowRow {
            unit.QueueRowContent(
                local = local,
                repo = repo,
                account = account,
                open = open,
                items = active,
                work = work,
                scope = scope,
                busy = busy,
                error = error,
                confirmRemove = confirmRemove,
                queueOnly = queueOnly,
            )
        }
    }
}
