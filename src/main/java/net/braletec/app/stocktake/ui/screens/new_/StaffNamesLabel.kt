package net.braletec.app.stocktake.ui.screens.new_

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label text for the staff names input, wrapped by ComposableSingletonsNewStocktakeScreen.staffNamesLabel.
 */
internal val StaffNamesLabel: @Composable () -> Unit = {
    Text(
        text = "Staff Names",
    )
}
