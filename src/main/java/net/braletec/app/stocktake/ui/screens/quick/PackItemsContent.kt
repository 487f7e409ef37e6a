/*
 * Renders one row of a lazy list of pack tallies through PackItem. Delete only stores the row's
 * tally in the shared dialog state, while copy and edit call the view model at once.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import net.braletec.app.stocktake.data.database.entities.PackTally

class PackItemsContent(
    private val items: List<PackTally>,
    private val showDeleteDialog: MutableState<PackTally?>,
    private val viewModel: QuickPackTallyViewModel
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // An index outside the items list throws IndexOutOfBoundsException.
        val tally = items[index]
        // Each action captures this row's tally, so delete, copy and edit act on that pack.
        PackItem(
            tally,
            { showDeleteDialog.value = tally },
            { viewModel.onCopyPack(tally) },
            { viewModel.onEditPack(tally) }
        )
    }
}
