/*
 * Composable value that shows the fixed text "Creating stocktake".
 */
package net.braletec.app.stocktake.ui.screens.new_

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val CreatingStocktakeText: @Composable () -> Unit = {
    Text(
        text = "Creating stocktake",
    )
}
