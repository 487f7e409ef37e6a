/*
 * Renders a Cancel button that drops the pending count edit without passing anything to the view
 * model.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import net.braletec.app.stocktake.data.database.entities.ScanTally

@Composable
internal fun cancelCountButton(showCountEditDialog: MutableState<ScanTally?>, newCount: MutableState<String>): Unit {
    // Nulling the selected tally and clearing the typed text discards the edit.
    TextButton(
        onClick = {
            showCountEditDialog.value = null
            newCount.value = ""
        }
    ) {
        Text("Cancel")
    }
}
