/*
 * Renders an OK button that closes the error dialog by setting its message state back to null.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun ErrorDialogDismissButton(showErrorDialog: MutableState<String?>) {
    TextButton(onClick = { showErrorDialog.value = null }) {
        Text("OK")
    }
}
