/*
 * Starts the batch download from the confirm action: it closes the confirmation, marks the queue
 * busy, then prepares the batch in a coroutine on the given scope. Results come back through the
 * shared states: a notice with counts, an optional error summary, and a selection narrowed to the
 * failed units.
 */
package es.syritro.reader

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun HomeBatchStartButton(
    units: List<ReadingUnit>,
    scope: CoroutineScope,
    repo: Repository,
    account: Account,
    state: State<LocalState>,
    selectedSeries: MutableState<Series?>,
    selection: MutableState<Set<String>>,
    confirmBatch: MutableState<Boolean>,
    queueBusy: MutableState<Boolean>,
    chapterError: MutableState<String?>,
    chapterNotice: MutableState<String?>,
    batchJob: MutableState<Job?>
) = DisplayTextButton({
    // Throws if no series is selected, so this action needs a chosen series.
    val series = selectedSeries.value!!
    val selectedUnits = units.filter { it.key in selection.value }
    val chapters = units.selectedParts(selection.value)
    confirmBatch.value = false
    queueBusy.value = true
    chapterError.value = null
    batchJob.value = scope.launch {
        try {
            val result = repo.prepareBatch(account.key, series, chapters, batchProgressFn(repo, account))
            // Units with any failed chapter stay selected so they can be retried.
            val failed = selectedUnits.filter { unit -> unit.chapters.any { it.id in result.errors } }
            chapterNotice.value =
                "${selectedUnits.size - failed.size} ${unitsName(series, state.value.libraries)} preparados · ${result.queued} archivos en cola"
            // Null when nothing failed, which clears the error. Otherwise it shows at most three
            // failures: five errors give the count 5 and then three "label: reason" pairs, using
            // the raw id when no chapter matches.
            chapterError.value = result.errors.takeIf { it.isNotEmpty() }?.let { errors ->
                "${errors.size} archivos no preparados: ${
                    errors.entries.take(3).joinToString("; ") { (id, reason) ->
                        "${chapters.find { chapter -> chapter.id == id }?.label ?: id}: $reason"
                    }
                }"
            }
            selection.value = failed.map(ReadingUnit::key).toSet()
        } catch (e: CancellationException) {
            // Rethrown so that cancellation ends the coroutine instead of showing the generic
            // failure message.
            throw e
        } catch (_: Exception) {
            chapterError.value = "No se completó el lote. Revisa Descargas antes de reintentar."
        } finally {
            // Runs on success, failure and cancellation, so the busy flag is cleared on every
            // path.
            queueBusy.value = false
        }
    }
}) { Text("Descargar") }
