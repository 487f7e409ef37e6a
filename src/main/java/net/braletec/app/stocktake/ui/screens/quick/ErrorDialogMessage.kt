/*
 * Shows the current error message; a null state throws, so render it only while one is set.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun ErrorDialogMessage(showErrorDialog: MutableState<String?>) {
    Text(showErrorDialog.value!!)
}
