package net.braletec.app.stocktake.ui.screens.main

import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composer

/**
 * Body slot for the delete dialog, drawn in the scaled bodyMedium style, asking the user to
 * confirm.
 */
private class DeleteDialogText(
    private val scaledTypography: Typography
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        Text(
            text = "Are you sure you want to delete this stocktake?",
            style = scaledTypography.bodyMedium
        )
    }
}
