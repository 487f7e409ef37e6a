/*
 * Supplies the fixed "Edit Stocktake" heading as a composable lambda for a dialog title, using the
 * titleLarge style of the typography given at construction.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable

/**
 * Composable lambda for edit stocktake dialog title.
 */
internal class EditStocktakeTitle(
    private val scaledTypography: Typography
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = "Edit Stocktake",
            style = scaledTypography.titleLarge
        )
    }
}
