/*
 * Cancel action for the export dialog: a text button that closes the dialog by clearing the shared
 * showExportDialog flag, without starting any export.
 */
package net.braletec.app.stocktake.ui.screens.full

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class FullStocktakeDismissExportButton(
    val showExportDialog: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        TextButton(
            onClick = { showExportDialog.value = false },
            content = {
                Text("Cancel")
            }
        )
    }
}
