package net.braletec.app.stocktake.ui.screens.main

import androidx.compose.material3.Typography
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import net.braletec.app.stocktake.data.database.entities.Stocktake

/**
 * Composable slot for the delete dialog's confirm button; it uses the scaled typography so its
 * label matches the rest of the dialog.
 */
private class DeleteDialogConfirmButton(
    private val showDeleteDialog: MutableState<Stocktake?>,
    private val scaledTypography: Typography
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        TextButton(
            onClick = { showDeleteDialog.value = null },
            content = DeleteConfirmLabel(scaledTypography = scaledTypography)
        )
    }
}
