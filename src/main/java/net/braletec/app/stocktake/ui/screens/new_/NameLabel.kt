package net.braletec.app.stocktake.ui.screens.new_

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label text for the name input, wrapped by ComposableSingletonsNewStocktakeScreen.nameLabel.
 */
internal val NameLabel: @Composable () -> Unit = {
    Text(
        text = "Name",
    )
}
