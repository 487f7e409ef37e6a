/*
 * Passes each edited name straight to the view model's onNameChange.
 */
package net.braletec.app.stocktake.ui.screens.new_

class NameChangeHandler(private val viewModel: NewStocktakeViewModel) : (String) -> Unit {
    override fun invoke(name: String) {
        viewModel.onNameChange(name)
    }
}
