/*
 * Wraps the view model's stocktake update as a no-argument callback that takes no parameters.
 */
package net.braletec.app.stocktake.ui.screens.full

internal class UpdateStocktakeHandler(
    private val viewModel: FullStocktakeViewModel
) : () -> Unit {

    override fun invoke() {
        viewModel.onUpdateStocktake()
    }
}
