package net.braletec.app.stocktake.ui.screens.full

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.Unit
import net.braletec.app.stocktake.ui.screens.main.StocktakeWithTotals

@Composable
internal fun LazyItemScope.ChildStocktakeItem(
    items: List<StocktakeWithTotals>,
    canExportAll: Boolean,
    uiState: State<FullStocktakeUiState>,
    viewModel: FullStocktakeViewModel,
    onNavigateToViewStocktake: (Long, Long?) -> Unit,
    showDeleteChildDialog: MutableState<StocktakeWithTotals?>,
    index: Int,
) {
    // index must lie within items; no bounds check here, so an out-of-range index throws. Callers
    // pass the lazy list position of the same items list.
    val totals = items[index]
    // Selection is looked up by stocktake id in selectedChildIds, so it follows the child when
    // list order changes. Export passes the child's id together with its parentId, which may be
    // null.
    ChildStocktakeListCard(
        totals = totals,
        isSelected = uiState.value.selectedChildIds.contains(totals.stocktake.id),
        isSelectTallyMode = uiState.value.isSelectTallyMode,
        canExportAll = canExportAll,
        onClick = { viewModel.toggleChildSelection(totals.stocktake.id) },
        onExport = { onNavigateToViewStocktake(totals.stocktake.id, totals.stocktake.parentId) },
        onEdit = { viewModel.renameChild(totals) },
        // Remember which child to delete; a non-null value shows the confirmation dialog
        onDelete = { showDeleteChildDialog.value = totals },
        modifier = Modifier.padding(horizontal = 16.dp),
    )
}
