/*
 * Cancel button for the new-stocktake dialog. Tapping it sets the shared show flag to false, and
 * its label uses the scaled typography.
 */
package net.braletec.app.stocktake.ui.screens.main

import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class NewStocktakeCancelButton(
    private val showNewStocktakeDialog: MutableState<Boolean>,
    private val scaledTypography: Typography
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                showNewStocktakeDialog.value = false
            },
            content = CancelButtonLabel(scaledTypography = scaledTypography)
        )
    }
}
