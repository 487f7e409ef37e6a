/*
 * Renders a Clear text button for the custom-value dialog; pressing it sets the dialog state to
 * null, empties the typed text so a later prompt starts blank, and drops focus.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

@Composable
private fun ClearCustomValueButton(
    focusManager: FocusManager,
    showCustomValueDialog: MutableState<Double?>,
    customValue: MutableState<String>
) {
    TextButton(onClick = {
        showCustomValueDialog.value = null
        customValue.value = ""
        focusManager.clearFocus()
    }) {
        Text("Clear")
    }
}
