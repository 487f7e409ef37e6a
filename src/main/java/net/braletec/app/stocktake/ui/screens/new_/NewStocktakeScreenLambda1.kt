package net.braletec.app.stocktake.ui.screens.new_

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Title text for the new-stocktake screen, held in lambda_1.
 */
internal val NewStocktakeScreenLambda1: @Composable () -> Unit = {
    Text(
        text = "New Stocktake",
    )
}
