package net.braletec.app.stocktake.ui.screens.new_

import androidx.compose.runtime.Composable

/**
 * Draws nothing; lambda_11 wraps it as an empty composable slot.
 */
internal val NewStocktakeScreenLambda3: @Composable () -> Unit = {
}
