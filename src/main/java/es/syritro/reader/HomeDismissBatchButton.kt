/*
 * Closes the batch confirmation without starting anything, leaving the selection unchanged.
 */
package es.syritro.reader

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun HomeDismissBatchButton(confirmBatch: MutableState<Boolean>) =
    DisplayTextButton(onClick = { confirmBatch.value = false }) { Text("Cancelar") }
