/*
 * Draws an update text button that calls the view model's onUpdateStocktake and then clears a
 * shared Boolean flag.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class UpdateButton(val viewModel: QuickPackTallyViewModel, val showEditDialog: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // On each click, onUpdateStocktake runs before the flag drops to false.
        TextButton(onClick = {
            viewModel.onUpdateStocktake()
            showEditDialog.value = false
        }, content = ComposableSingletonsQuickPackTallyScreenKt.updateButtonText)
    }
}
