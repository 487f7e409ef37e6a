/*
 * Shows the heading for the count edit, naming the PLU of the selected tally.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import net.braletec.app.stocktake.data.database.entities.ScanTally

@Composable
internal fun countEditDialogTitle(showCountEditDialog: MutableState<ScanTally?>): Unit {
    // With no tally selected, the string template prints the word null.
    Text("Set Count for ${showCountEditDialog.value?.plu}")
}
