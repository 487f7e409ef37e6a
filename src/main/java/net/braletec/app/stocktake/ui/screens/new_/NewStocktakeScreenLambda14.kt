package net.braletec.app.stocktake.ui.screens.new_

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Placeholder text prompting a tap to pick, held in lambda_15.
 */
internal val NewStocktakeScreenLambda14: @Composable () -> Unit = {
    Text(
        text = "Tap to choose",
    )
}
