/*
 * Function value that passes each name string unchanged to onStocktakeNameChange.
 */
package net.braletec.app.stocktake.ui.screens.quick

internal class StocktakeNameChange(val viewModel: QuickPackTallyViewModel) : (String) -> Unit {
    override fun invoke(name: String) = viewModel.onStocktakeNameChange(name)
}
