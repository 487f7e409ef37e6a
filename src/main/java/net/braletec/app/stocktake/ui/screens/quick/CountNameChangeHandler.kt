/*
 * Adapts QuickCountTallyViewModel.onNameChange to a plain (String) -> Unit lambda, forwarding each
 * name unchanged.
 */
package net.braletec.app.stocktake.ui.screens.quick

/**
 * Action lambda for name change.
 */
internal class CountNameChangeHandler(
    private val viewModel: QuickCountTallyViewModel
) : (String) -> Unit {
    override fun invoke(name: String) {
        viewModel.onNameChange(name)
    }
}
