/*
 * Passes each edited pack name unchanged to the view model's name handler.
 */
package net.braletec.app.stocktake.ui.screens.quick

internal class PackNameChange(private val viewModel: QuickPackTallyViewModel) :
    Function1<String, Unit> {
    override fun invoke(packName: String) {
        viewModel.onPackNameChange(packName)
    }
}
