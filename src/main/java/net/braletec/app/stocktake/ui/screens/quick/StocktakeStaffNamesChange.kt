/*
 * Function value that passes each staff names string unchanged to onStocktakeStaffNamesChange.
 */
package net.braletec.app.stocktake.ui.screens.quick

internal class StocktakeStaffNamesChange(val viewModel: QuickPackTallyViewModel) : (String) -> Unit {
    override fun invoke(staffNames: String) = viewModel.onStocktakeStaffNamesChange(staffNames)
}
