package net.braletec.app.stocktake.ui.screens.quick

/**
 * Forwards the staff names text unchanged to the view model.
 */
internal class StocktakeStaffNamesChange(val viewModel: QuickPackTallyViewModel) : (String) -> Unit {
    override fun invoke(p1: String) = viewModel.onStocktakeStaffNamesChange(p1)
}
