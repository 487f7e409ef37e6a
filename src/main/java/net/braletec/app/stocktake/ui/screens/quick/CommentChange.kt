/*
 * Passes each edited comment string unchanged to the view model's comment handler.
 */
package net.braletec.app.stocktake.ui.screens.quick

internal class CommentChange(private val viewModel: QuickPackTallyViewModel) :
    Function1<String, Unit> {
    override fun invoke(comment: String) {
        viewModel.onCommentChange(comment)
    }
}
