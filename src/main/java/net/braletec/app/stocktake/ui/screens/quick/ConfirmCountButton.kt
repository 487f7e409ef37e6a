/*
 * Renders a Confirm button that saves the typed count for the selected tally through the view
 * model and then clears the shared edit state.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import net.braletec.app.stocktake.data.database.entities.ScanTally

@Composable
internal fun confirmCountButton(newCount: MutableState<String>, showCountEditDialog: MutableState<ScanTally?>, viewModel: QuickScanTallyViewModel): Unit {
    // Parsed on every recomposition only to set the enabled flag, so text such as "abc" or "-1"
    // disables the button.
    val newCountInt = newCount.value.toIntOrNull()
    TextButton(
        onClick = {
            val countValue = newCount.value.toIntOrNull()
            if (countValue != null && countValue >= 0) {
                // The click parses and checks the text again; if no tally is selected, nothing is
                // saved, but the state is still cleared.
                showCountEditDialog.value?.let {
                    viewModel.onSetCount(it.plu, countValue)
                }
                // Clearing happens only after a valid, non-negative count, so invalid text keeps
                // the edit open.
                showCountEditDialog.value = null
                newCount.value = ""
            }
        },
        enabled = newCountInt != null && newCountInt >= 0
    ) { Text("Confirm") }
}
