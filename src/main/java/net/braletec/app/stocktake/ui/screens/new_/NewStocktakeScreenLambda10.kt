package net.braletec.app.stocktake.ui.screens.new_

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label text for the name input, wrapped by lambda_4 below.
 */
internal val NewStocktakeScreenLambda10: @Composable () -> Unit = {
    Text(
        text = "Name",
    )
}
