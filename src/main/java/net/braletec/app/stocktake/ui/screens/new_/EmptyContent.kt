package net.braletec.app.stocktake.ui.screens.new_

import androidx.compose.runtime.Composable

/**
 * Draws nothing; ComposableSingletonsNewStocktakeScreen.emptyContent wraps it as an empty composable slot.
 */
internal val EmptyContent: @Composable () -> Unit = {
}
