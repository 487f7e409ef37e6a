/*
 * Composable value showing a fixed message that a stocktake could not be created.
 */
package net.braletec.app.stocktake.ui.screens.new_

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val CreateStocktakeErrorText: @Composable () -> Unit = {
    Text(
        text = "Could not create stocktake",
    )
}
