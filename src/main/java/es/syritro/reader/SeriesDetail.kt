package es.syritro.reader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The series sheet: its reading units with their state, selection and downloads. */
@Composable
fun SeriesDetailScreen(
    state: LocalState,
    repo: Repository,
    account: Account,
    targets: List<ReadingUnit>,
    series: Series,
    selected: Set<String>,
    onSelected: (Set<String>) -> Unit,
    demo: Boolean,
    openChapter: (Int) -> Unit,
    refresh: () -> Unit,
    loading: Boolean,
    refreshEnabled: Boolean,
    loadError: String?,
    loadNotice: String?,
    queueBusy: Boolean,
    selectAllActive: Boolean,
    downloadAll: () -> Unit,
    downloadSelection: () -> Unit = {},
) {
    val network = networkState(LocalContext.current)
    LazyColumn(Modifier.fillMaxWidth().testTag("series-sheet"), flingBehavior = displayFling()) {
        item {
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(series.name, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                if (loading) DisplaySpinner(Modifier.size(24.dp))
                if (!demo) DisplayIconButton(refresh) { Icon(Icons.Outlined.Refresh, "Recargar tomos") }
            }
            Text("${targets.size} ${unitsName(series, state.libraries)} · ${category(series, state.libraries).label}", Modifier.padding(horizontal = 16.dp))
            loadError?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }
            loadNotice?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = Green) }
            Row(Modifier.padding(horizontal = 8.dp)) {
                DisplayTextButton(downloadAll, enabled = !queueBusy && !selectAllActive && targets.isNotEmpty() && (targets.size != 1 || selected.isNotEmpty())) { Text("Descargar no leídos") }
                DisplayTextButton(downloadSelection, enabled = !queueBusy && selected.isNotEmpty()) { Text("Descargar selección (${selected.size})") }
            }
            if (!refreshEnabled && targets.isEmpty()) Text("Sin conexión: no hay tomos guardados.", Modifier.padding(16.dp))
        }
        items(targets.size, { targets[it].key }) { index ->
            val unit = targets[index]
            val readable = unit.readable(state)
            Row(
                Modifier.fillMaxWidth().clickable(enabled = readable) { unit.next(state)?.let(openChapter) }.padding(8.dp).testTag("unit-${unit.key}"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                DisplayCheckbox(unit.key in selected, { onSelected(if (it) selected + unit.key else selected - unit.key) }, enabled = !queueBusy)
                Cover(repo, account, unit.cover, unit.title, Modifier.size(40.dp, 58.dp), network.available, network.generation, CoverRef("series", series.id))
                Column(Modifier.weight(1f).padding(start = 12.dp)) {
                    Text(unit.title, fontWeight = FontWeight.Bold)
                    Text(unit.readingLabel(state), color = Green, style = MaterialTheme.typography.bodySmall)
                    Text(
                        when {
                            unit.ready(state) -> "Disponible sin conexión"
                            readable -> "Lectura parcial"
                            unit.chapters.any { state.chapters[it.id]?.inQueue == true } -> "En cola"
                            else -> "${unit.pages} páginas"
                        },
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
