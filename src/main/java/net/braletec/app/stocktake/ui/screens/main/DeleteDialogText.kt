/*
 * Shows the fixed delete-confirmation question in the scaled bodyMedium style, so it matches the
 * other dialog parts that take the same typography.
 */
package net.braletec.app.stocktake.ui.screens.main

import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable

internal class DeleteDialogText(
    private val scaledTypography: Typography
) {
    @Composable
    operator fun invoke() {
        Text(
            text = "Are you sure you want to delete this stocktake?",
            style = scaledTypography.bodyMedium
        )
    }
}
