/*
 * Function value that passes each location string unchanged to onStocktakeLocationChange.
 */
package net.braletec.app.stocktake.ui.screens.quick

internal class StocktakeLocationChange(val viewModel: QuickPackTallyViewModel) : (String) -> Unit {
    override fun invoke(location: String) = viewModel.onStocktakeLocationChange(location)
}
