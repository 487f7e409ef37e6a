/*
 * Forwards each edited location string unchanged to the view model's onLocationChange.
 */
package net.braletec.app.stocktake.ui.screens.new_

class LocationChangeHandler(private val viewModel: NewStocktakeViewModel) : (String) -> Unit {
    override fun invoke(location: String) {
        viewModel.onLocationChange(location)
    }
}
