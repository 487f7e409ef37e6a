package net.braletec.app.stocktake.ui.screens.new_

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Title text for the new-stocktake screen, held in ComposableSingletonsNewStocktakeScreen.newStocktakeTitleText.
 */
internal val NewStocktakeTitleText: @Composable () -> Unit = {
    Text(
        text = "New Stocktake",
    )
}
