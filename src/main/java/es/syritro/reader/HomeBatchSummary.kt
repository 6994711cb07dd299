/*
 * Builds the confirmation text from the selection count, the total pages of the selected parts and
 * the Wi-Fi-only setting.
 */
package es.syritro.reader

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Pages are summed as Long so large selections don't overflow Int. The `!!` requires a selected
 * series.
 */
@Composable
fun HomeBatchSummary(
    units: List<ReadingUnit>,
    selection: MutableState<Set<String>>,
    selectedSeries: MutableState<Series?>,
    state: State<LocalState>
) = Text(
    "${selection.value.size} ${unitsName(selectedSeries.value!!, state.value.libraries)} · " +
        "${units.selectedParts(selection.value).sumOf { it.pages.toLong() }} páginas/secciones. " +
        "Se guardarán de uno en uno. " +
        (if (state.value.settings.wifiOnly) "Esperarán a una red sin límite de datos. " else "Pueden usar datos móviles. ") +
        "El tamaño final depende de las imágenes y recursos. Puedes pausar cada descarga."
)
