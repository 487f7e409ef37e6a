/*
 * Draws a cancel text button tied to a shared Boolean MutableState.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class EditCancelButton(val showEditDialog: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // Clicking only sets the flag to false; the view model is not called.
        TextButton(onClick = {
            showEditDialog.value = false
        }, content = ComposableSingletonsQuickPackTallyScreenKt.editCancelButtonText)
    }
}
