/*
 * Wraps viewModel.onDismissError() as a no-argument function value for callbacks.
 */
package net.braletec.app.stocktake.ui.screens.full

private class OnDismissErrorRef(
    val viewModel: FullStocktakeViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.onDismissError()
    }
}
