/*
 * Renders the fixed heading of the stocktake-type dialog in the scaled titleLarge style, so it
 * matches the other dialog parts.
 */
package net.braletec.app.stocktake.ui.screens.main

import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable

internal class NewStocktakeTitle(
    private val scaledTypography: Typography
) {
    @Composable
    operator fun invoke() {
        Text(
            text = "Select Stocktake Type",
            style = scaledTypography.titleLarge
        )
    }
}
