/*
 * Returns the view model's onLocationChange method as a callback for input fields.
 */
package net.braletec.app.stocktake.ui.screens.quick

internal fun locationChangeHandler(viewModel: QuickScanTallyViewModel): (String) -> Unit {
    return viewModel::onLocationChange
}
