/*
 * Shows the custom-value dialog's prompt, naming the value held in its state to one decimal place.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun CustomValueDialogPrompt(showCustomValueDialog: MutableState<Double?>) {
    // A state of 3.0 gives the text "Enter value for 3.0m:".
    Text(
        text = "Enter value for ${
            String.format(
                "%.1f",
                showCustomValueDialog.value
            )
        }m:"
    )
}
