/*
 * Function object that forwards each comment string unchanged to the view model's onCommentChange.
 */
package net.braletec.app.stocktake.ui.screens.quick

private class CommentChangeHandler(private val viewModel: QuickLengthTallyViewModel) : (String) -> Unit {
    override fun invoke(comment: String) {
        viewModel.onCommentChange(comment)
    }
}
