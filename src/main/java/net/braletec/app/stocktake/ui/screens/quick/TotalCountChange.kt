/*
 * Passes the total count as raw text, unparsed, to the view model.
 */
package net.braletec.app.stocktake.ui.screens.quick

internal class TotalCountChange(private val viewModel: QuickPackTallyViewModel) :
    Function1<String, Unit> {
    override fun invoke(totalCount: String) {
        viewModel.onTotalCountChange(totalCount)
    }
}
