package net.braletec.app.stocktake.ui.screens.new_

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label text for the PLU input, wrapped by ComposableSingletonsNewStocktakeScreen.pluLabel.
 */
internal val PluLabel: @Composable () -> Unit = {
    Text(
        text = "PLU",
    )
}
