package net.braletec.app.stocktake.ui.screens.main

import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composer

/**
 * Title slot for the new-stocktake dialog, drawn in the scaled titleLarge style.
 */
private class NewStocktakeTitle(
    private val scaledTypography: Typography
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        Text(
            text = "Select Stocktake Type",
            style = scaledTypography.titleLarge
        )
    }
}
