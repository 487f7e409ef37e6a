/*
 * Renders an OK text button whose click sets the caller-owned nullable message state to null.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun ErrorDialogCloseButton(showErrorDialog: MutableState<String?>) {
    TextButton(
        onClick = {
            showErrorDialog.value = null
        },
        content = { Text(text = "OK") }
    )
}
