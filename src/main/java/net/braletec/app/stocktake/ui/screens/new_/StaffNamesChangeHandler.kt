package net.braletec.app.stocktake.ui.screens.new_

/**
 * Forwards staff names text to the view model unchanged.
 */
class StaffNamesChangeHandler(private val viewModel: NewStocktakeViewModel) : (String) -> Unit {
    override fun invoke(staffNames: String) {
        viewModel.onStaffNamesChange(staffNames)
    }
}
