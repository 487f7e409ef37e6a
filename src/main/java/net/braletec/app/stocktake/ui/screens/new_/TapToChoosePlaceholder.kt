package net.braletec.app.stocktake.ui.screens.new_

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Placeholder text prompting a tap to pick, held in ComposableSingletonsNewStocktakeScreen.tapToChoosePlaceholder.
 */
internal val TapToChoosePlaceholder: @Composable () -> Unit = {
    Text(
        text = "Tap to choose",
    )
}
