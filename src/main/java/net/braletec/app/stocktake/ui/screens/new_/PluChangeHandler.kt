package net.braletec.app.stocktake.ui.screens.new_

/**
 * Forwards PLU text edits to the view model unchanged.
 */
class PluChangeHandler(private val viewModel: NewStocktakeViewModel) : (String) -> Unit {
    override fun invoke(pluId: String) {
        viewModel.onPluChange(pluId)
    }
}
