package net.braletec.app.stocktake.ui.screens.main

import androidx.compose.material3.Typography
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import net.braletec.app.stocktake.data.database.entities.Stocktake

/**
 * Composable slot for the delete dialog's confirm button: deletes the pending stocktake, then
 * clears the state, which closes the dialog. It uses the scaled typography so its label matches
 * the rest of the dialog.
 */
internal class DeleteDialogConfirmButton(
    private val showDeleteDialog: MutableState<Stocktake?>,
    private val viewModel: MainViewModel,
    private val scaledTypography: Typography
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                showDeleteDialog.value?.let { viewModel.onDeleteStocktake(it) }
                showDeleteDialog.value = null
            },
            content = DeleteConfirmLabel(scaledTypography = scaledTypography)
        )
    }
}
