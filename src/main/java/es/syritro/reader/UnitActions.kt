/*
 * Draws the buttons for one reading unit and turns each click into a small callable object that
 * carries what that click needs. The composable works out labels and enabled flags from the unit,
 * the local state and the list of work items. The action objects then either call the repository
 * or write Compose states owned by the caller. The retry action sets busy around its work, and
 * while busy is true every button except open is disabled.
 */
package es.syritro.reader

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Row of actions for one unit: open, retry, remove queued, delete. */
@Composable
internal fun FlowRowScope.UnitActions(
    unit: ReadingUnit,
    state: LocalState,
    repo: Repository,
    account: Account,
    open: (Int) -> Unit,
    incomplete: List<SavedChapter>,
    work: List<WorkInfo>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    removal: MutableState<Set<Int>>,
    queueOnly: MutableState<Boolean>,
) {
    // Open depends only on readability, not on busy.
    val readable = unit.readable(state)
    DisplayTextButton(
        onClick = remember(unit, state, repo, account, open) { OpenUnitAction(unit, state, repo, account, open) },
        enabled = readable,
    ) {
        Text(unit.label(state))
    }
    // Retry is offered only while some chapters of the unit are still incomplete.
    if (incomplete.isNotEmpty()) {
        // Chapter ids go into a set so a repeated chapter is matched and retried once.
        val tags = incomplete.map { it.chapter.id }.toSet()
        // True while an unfinished worker is tagged with one of these chapters.
        val queued = work.any { item ->
            !item.state.isFinished && tags.any { Jobs.downloadTag(account.key, it) in item.tags }
        }
        DisplayTextButton(
            onClick = remember(scope, queued, repo, account, tags) {
                RetryDownloadAction(queued, repo, account, tags, scope, busy, error)
            },
            modifier = Modifier.testTag("retry-download-${unit.key}"),
            enabled = !busy.value,
        ) {
            Text(if (queued) "Descargando…" else "Reintentar descarga")
        }
    }
    DisplayTextButton(
        onClick = remember(unit, state) { RemoveUnitAction(unit, state, removal, queueOnly) },
        enabled = !busy.value,
    ) {
        Text("Quitar de la cola")
    }
    DisplayTextButton(
        onClick = remember(unit, state, repo, account) { DeleteUnitAction(unit, state, repo, account) },
        enabled = !busy.value,
    ) {
        Text("Borrar ${unit.label(state)}")
    }
}

private class OpenUnitAction(
    val unit: ReadingUnit,
    val localState: LocalState,
    val repository: Repository,
    val selectedAccount: Account,
    val openUnit: (Int) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Opens the unit at the first chapter id that the local state gives for it.
        openUnit(unit.firstChapterId(localState))
    }
}

/** Queues the unfinished chapters again unless they are already running. */
private class RetryDownloadAction(
    val queued: Boolean,
    val repository: Repository,
    val selectedAccount: Account,
    val tags: Set<Int>,
    val coroutineScope: CoroutineScope,
    val busyState: MutableState<Boolean>,
    val errorMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Returns without launching while a worker is already running, so an active download is
        // not queued again.
        if (queued) return
        coroutineScope.launch {
            busyState.value = true
            errorMessage.value = null
            // runCatching wraps the whole loop, so if the first chapter throws, the later ones are
            // not retried and that failure's message, or the fallback text, becomes the error.
            runCatching {
                tags.forEach { chapterId ->
                    repository.retryDownload(
                        chapterId,
                        selectedAccount,
                        ExistingWorkPolicy.REPLACE,
                    )
                }
            }.onFailure { failure ->
                errorMessage.value = failure.message ?: "No se pudo reintentar la descarga"
            }
            // Runs after both success and a caught failure, so the buttons are enabled again
            // either way.
            busyState.value = false
        }
    }
}

private class RemoveUnitAction(
    val unit: ReadingUnit,
    val localState: LocalState,
    val removedUnits: MutableState<Set<Int>>,
    val queuedOnly: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Replaces the removal set instead of adding to it, then marks the removal as queue-only
        // for the caller to handle.
        removedUnits.value = localState.queuedUnitChapterIds(unit)
        queuedOnly.value = true
    }
}

private class DeleteUnitAction(
    val unit: ReadingUnit,
    val localState: LocalState,
    val repository: Repository,
    val selectedAccount: Account,
) : () -> Unit {
    override fun invoke() {
        // Deletes straight away, without setting busy or clearing the error.
        repository.deleteUnit(unit, selectedAccount)
    }
}
