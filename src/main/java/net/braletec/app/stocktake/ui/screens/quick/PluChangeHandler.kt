/*
 * Function object forwarding each plu string unchanged to the view model's onPluChange.
 */
package net.braletec.app.stocktake.ui.screens.quick

private class PluChangeHandler(private val viewModel: QuickLengthTallyViewModel) : (String) -> Unit {
    override fun invoke(plu: String) {
        viewModel.onPluChange(plu)
    }
}
