/*
 * Click handler object that passes the wrapped stocktake's id to the details navigation callback.
 */
package net.braletec.app.stocktake.ui.screens.main

class StocktakeDetailsClick(
    private val onNavigateToStocktakeDetails: (Long) -> Unit,
    private val stocktakeWithTotals: StocktakeWithTotals,
) : () -> Unit {
    override fun invoke() {
        onNavigateToStocktakeDetails(stocktakeWithTotals.stocktake.id)
    }
}
