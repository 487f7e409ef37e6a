/*
 * Forwards each edited comment string unchanged to the view model's onCommentChange.
 */
package net.braletec.app.stocktake.ui.screens.new_

class CommentChangeHandler(private val viewModel: NewStocktakeViewModel) : (String) -> Unit {
    override fun invoke(comment: String) {
        viewModel.onCommentChange(comment)
    }
}
