/*
 * Function object passing each new location string straight to the view model's onLocationChange.
 */
package net.braletec.app.stocktake.ui.screens.quick

private class LocationChangeHandler(private val viewModel: QuickLengthTallyViewModel) : (String) -> Unit {
    override fun invoke(location: String) {
        viewModel.onLocationChange(location)
    }
}
