/*
 * Forwards each new comment text, unchanged, to the view model as a one-argument callback.
 */
package net.braletec.app.stocktake.ui.screens.full

internal class CommentChangeHandler(
    private val viewModel: FullStocktakeViewModel
) : (String) -> Unit {

    override fun invoke(value: String) {
        viewModel.onCommentChange(value)
    }
}
