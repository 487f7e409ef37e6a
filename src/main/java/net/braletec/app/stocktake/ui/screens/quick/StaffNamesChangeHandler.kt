/*
 * Function object forwarding the staff names string, as typed, to the view model's
 * onStaffNamesChange.
 */
package net.braletec.app.stocktake.ui.screens.quick

private class StaffNamesChangeHandler(private val viewModel: QuickLengthTallyViewModel) : (String) -> Unit {
    override fun invoke(names: String) {
        viewModel.onStaffNamesChange(names)
    }
}
