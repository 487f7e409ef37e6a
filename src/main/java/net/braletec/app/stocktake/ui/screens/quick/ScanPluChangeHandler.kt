/*
 * Returns the view model's onPluChange method as a callback for input fields.
 */
package net.braletec.app.stocktake.ui.screens.quick

internal fun pluChangeHandler(viewModel: QuickScanTallyViewModel): (String) -> Unit {
    return viewModel::onPluChange
}
