/*
 * Function value that passes each comment string unchanged to onStocktakeCommentChange.
 */
package net.braletec.app.stocktake.ui.screens.quick

internal class StocktakeCommentChange(val viewModel: QuickPackTallyViewModel) : (String) -> Unit {
    override fun invoke(comment: String) = viewModel.onStocktakeCommentChange(comment)
}
