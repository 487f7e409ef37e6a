/*
 * Function object forwarding each new name unchanged to the view model's onNameChange.
 */
package net.braletec.app.stocktake.ui.screens.quick

private class NameChangeHandler(private val viewModel: QuickLengthTallyViewModel) : (String) -> Unit {
    override fun invoke(name: String) {
        viewModel.onNameChange(name)
    }
}
