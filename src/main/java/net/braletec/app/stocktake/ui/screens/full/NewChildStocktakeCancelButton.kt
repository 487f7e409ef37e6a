/*
 * Cancel button for the new-child-stocktake dialog; clicking sets the shared Boolean state to
 * false and, unlike the tally buttons, navigates nowhere.
 */
package net.braletec.app.stocktake.ui.screens.full

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun NewChildStocktakeCancelButton(showNewChildStocktakeDialog: MutableState<Boolean>) {
    TextButton(onClick = {
        showNewChildStocktakeDialog.value = false
    }) {
        Text("Cancel")
    }
}
