/*
 * Relays each focus flag, true or false, to the view model unchanged.
 */
package net.braletec.app.stocktake.ui.screens.quick

internal class CountFocusChange(private val viewModel: QuickPackTallyViewModel) :
    Function1<Boolean, Unit> {
    override fun invoke(isFocused: Boolean) {
        viewModel.onCountFocusChange(isFocused)
    }
}
