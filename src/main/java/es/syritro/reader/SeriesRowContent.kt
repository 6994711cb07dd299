/*
 * Renders one series as a card-like row: a tappable header with a selection checkbox, the series
 * cover, its name and reading counts, followed by a wrapping row of series actions. The class
 * holds no state of its own. It reads and passes along MutableState holders owned by the caller,
 * such as the series and work selections, the busy flag and the removal and queue flags, so
 * changes made here show up wherever those holders are observed.
 */
package es.syritro.reader

import androidx.compose.foundation.clickable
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
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class SeriesRowContent(
    private val seriesId: MutableState<Int?>,
    private val series: Series,
    private val selection: MutableState<Set<String>>,
    private val repository: Repository,
    private val account: Account,
    private val online: Boolean,
    private val generation: Int,
    private val workSelection: MutableState<Set<Int>>,
    private val busy: MutableState<Boolean>,
    private val available: List<ReadingUnit>,
    private val state: LocalState,
    private val indexedWork: OfflineWork,
    private val open: (Int) -> Unit,
    private val downloadMore: (Series) -> Unit,
    private val removal: MutableState<Set<Int>>,
    private val queueOnly: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(14.dp)) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { SeriesClick(series, seriesId, selection).invoke() },
                verticalAlignment = Alignment.CenterVertically
            ) {
                DisplayCheckbox(
                    checked = series.id in workSelection.value,
                    onCheckedChange = SeriesWorkToggle(series, workSelection),
                    modifier = Modifier.semantics(
                        mergeDescendants = false,
                        properties = SeriesCheckboxSemantics(series)
                    ),
                    enabled = !busy.value
                )

                Cover(
                    repository,
                    account,
                    CoverRef("series", series.id),
                    series.name,
                    Modifier.size(64.dp, 90.dp),
                    online,
                    generation
                )
                // weight(1f) lets the text column take whatever width is left after the checkbox
                // and the fixed 64×90 dp cover.
                Column(Modifier.weight(1f).padding(start = 14.dp)) {
                    Text(series.name, fontWeight = FontWeight.Bold)
                    // For example, 3 available units with 2 of them read gives "3 <units name> · 2
                    // leídos".
                    val totalText = available.size.toString() +
                        " " + unitsName(series, state.libraries).let { value ->
                            // singular form when there is only one unit
                            if (available.size == 1) {
                                // When exactly one unit is available, the last character of the
                                // units name is dropped. Counts of zero or two or more keep the
                                // name unchanged.
                                value.dropLast(1)
                            } else {
                                value
                            }
                        } +
                        " · " +
                        available.count { unit -> isRead(unit, state) } +
                        " leídos"
                    Text(totalText, style = MaterialTheme.typography.bodySmall)
                    Text(category(series, state.libraries).label + " · " + sizeText(indexedWork.bytes), color = Green)
                }
            }
            FlowRow {
                // Action buttons wrap onto extra lines when they do not fit the card width.
                SeriesActions(series, state, open, seriesId, downloadMore, available, selection, busy, removal, queueOnly)
            }
        }
    }
}

/**
 * Returns a semantics block rather than applying one, so the caller passes it as the properties of
 * Modifier.semantics.
 */
internal fun SeriesCheckboxSemantics(series: Series): SemanticsPropertyReceiver.() -> Unit = {
    contentDescription = "Seleccionar serie " + series.name
}
