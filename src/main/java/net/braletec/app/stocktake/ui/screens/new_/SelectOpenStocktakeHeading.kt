package net.braletec.app.stocktake.ui.screens.new_

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Heading text for choosing among open stocktakes, held in ComposableSingletonsNewStocktakeScreen.selectOpenStocktakeHeading.
 */
internal val SelectOpenStocktakeHeading: @Composable () -> Unit = {
    Text(
        text = "Select open stocktake",
    )
}
