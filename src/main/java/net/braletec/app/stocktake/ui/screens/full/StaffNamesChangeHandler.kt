/*
 * Forwards each new staff names text, unchanged, to the view model as a callback.
 */
package net.braletec.app.stocktake.ui.screens.full

internal class StaffNamesChangeHandler(
    private val viewModel: FullStocktakeViewModel
) : (String) -> Unit {

    override fun invoke(value: String) {
        viewModel.onStaffNamesChange(value)
    }
}
