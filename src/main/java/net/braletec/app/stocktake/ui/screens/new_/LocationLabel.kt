package net.braletec.app.stocktake.ui.screens.new_

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label text for the location input, wrapped by ComposableSingletonsNewStocktakeScreen.locationLabel.
 */
internal val LocationLabel: @Composable () -> Unit = {
    Text(
        text = "Location",
    )
}
