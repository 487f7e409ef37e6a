/*
 * Wraps the view model's onUndo as a plain callback bound to that instance.
 */
package net.braletec.app.stocktake.ui.screens.quick

internal fun enterLengthTallyUndoAction(viewModel: QuickLengthTallyViewModel): () -> Unit =
    viewModel::onUndo
