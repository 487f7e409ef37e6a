/*
 * Returns the view model's onCommentChange method as a callback for input fields.
 */
package net.braletec.app.stocktake.ui.screens.quick

internal fun commentChangeHandler(viewModel: QuickScanTallyViewModel): (String) -> Unit {
    return viewModel::onCommentChange
}
