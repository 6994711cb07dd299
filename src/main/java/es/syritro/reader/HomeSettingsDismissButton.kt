/*
 * Closes the settings view by setting its visibility state to false.
 */
package es.syritro.reader

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun HomeSettingsDismissButton(settings: MutableState<Boolean>) =
    DisplayTextButton(onClick = { settings.value = false }) { Text("Cerrar") }
