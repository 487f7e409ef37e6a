/*
 * Draws an OK text button for an error message held as a nullable String in shared MutableState.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ErrorDismissButton(val showErrorDialog: MutableState<String?>) {
    @Composable
    operator fun invoke() {
        // Clearing the message to null is the button's only effect.
        TextButton(onClick = {
            showErrorDialog.value = null
        }, content = ComposableSingletonsQuickPackTallyScreenKt.exportErrorOkButtonText)
    }
}
