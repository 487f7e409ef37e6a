/*
 * Wraps one child stocktake as a no-argument callback that flips that child's selection in the
 * view model by its id.
 */
package net.braletec.app.stocktake.ui.screens.full

import net.braletec.app.stocktake.ui.screens.main.StocktakeWithTotals

internal class ToggleChildSelection(
    private val viewModel: FullStocktakeViewModel,
    private val childWithTotals: StocktakeWithTotals
) : () -> Unit {

    override fun invoke() {
        viewModel.toggleChildSelection(childWithTotals.stocktake.id)
    }
}
