/*
 * Returns the Delete button for the delete-confirmation dialog. The pending stocktake lives in
 * showDeleteDialog, which StocktakeDeleteRequest fills; this button consumes it.
 */
package net.braletec.app.stocktake.ui.screens.main

import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import net.braletec.app.stocktake.data.database.entities.Stocktake

/**
 * Deletes the pending stocktake through the view model only if one is set, then always clears the
 * state to null, ending the pending request.
 */
fun DeleteConfirmButton(
    showDeleteDialog: MutableState<Stocktake?>,
    viewModel: MainViewModel,
    scaledTypography: Typography,
): @Composable () -> Unit = {
    TextButton(
        onClick = {
            showDeleteDialog.value?.let { stocktake ->
                viewModel.onDeleteStocktake(stocktake)
            }
            showDeleteDialog.value = null
        },
    ) {
        Text("Delete", style = scaledTypography.labelLarge)
    }
}
