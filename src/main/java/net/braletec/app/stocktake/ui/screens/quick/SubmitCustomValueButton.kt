/*
 * Renders the custom value dialog's Add button, which passes the typed text and the dialog state
 * to handleCustomValueSubmit.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager

@Composable
internal fun SubmitCustomValueButton(
    viewModel: QuickLengthTallyViewModel,
    focusManager: FocusManager,
    customValue: MutableState<String>,
    showCustomValueDialog: MutableState<Double?>,
    uiState: State<QuickLengthTallyUiState>,
    showErrorDialog: MutableState<String?>
) {
    // The button is enabled only when the text parses as an Int. "12" and "-3" enable it, while
    // "", "12.5" and "1 2" keep it disabled, so a tap never submits text that is not a whole
    // number.
    TextButton(
        onClick = {
            handleCustomValueSubmit(
                viewModel,
                focusManager,
                customValue,
                showCustomValueDialog,
                uiState,
                showErrorDialog
            )
        },
        enabled = customValue.value.toIntOrNull() != null
    ) {
        Text("Add")
    }
}
