/*
 * Forwards each new PLU field value, unchanged, to the view model.
 */
package net.braletec.app.stocktake.ui.screens.full

internal class PluChangeHandler(
    private val viewModel: FullStocktakeViewModel
) : (String) -> Unit {

    override fun invoke(value: String) {
        viewModel.onPluChange(value)
    }
}
