package net.braletec.app.stocktake.ui.screens.main

import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

/**
 * Cancel button for the new-stocktake dialog. It shares CancelButtonLabel so the scaled label
 * style stays the same.
 */
private class NewStocktakeCancelButton(
    private val showNewStocktakeDialog: MutableState<Boolean>,
    private val scaledTypography: Typography
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        TextButton(
            onClick = {
                showNewStocktakeDialog.value = false
            },
            content = CancelButtonLabel(scaledTypography = scaledTypography)
        )
    }
}
