package net.braletec.app.stocktake.ui.screens.new_

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label text for the PLU input, wrapped by lambda_7 below.
 */
internal val NewStocktakeScreenLambda7: @Composable () -> Unit = {
    Text(
        text = "PLU",
    )
}
