/*
 * Forwards each call, without arguments, to the view model's onDismissError.
 */
package net.braletec.app.stocktake.ui.screens.quick

internal class DismissErrorReference(val viewModel: QuickPackTallyViewModel) : () -> Unit {
    override fun invoke() = viewModel.onDismissError()
}
