/*
 * Wraps one child stocktake as a no-argument callback that reports a long press on that child to
 * the view model by its id.
 */
package net.braletec.app.stocktake.ui.screens.full

import net.braletec.app.stocktake.ui.screens.main.StocktakeWithTotals

internal class ChildLongPress(
    private val viewModel: FullStocktakeViewModel,
    private val childWithTotals: StocktakeWithTotals
) : () -> Unit {

    override fun invoke() {
        viewModel.onChildLongPress(childWithTotals.stocktake.id)
    }
}
