/*
 * Holds the stocktakes the main screen shows, starting with an empty list by default.
 */
package net.braletec.app.stocktake.ui.screens.main

data class MainUiState(
    val stocktakes: List<StocktakeWithTotals> = emptyList()
)
