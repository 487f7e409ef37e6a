/*
 * Renders one row of the stocktake list by handing the item at the given index to StocktakeItem.
 * The click handler is built from that item and the navigation callback, and the delete handler
 * from that item and the shared state that holds the stocktake awaiting deletion.
 */
package net.braletec.app.stocktake.ui.screens.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import net.braletec.app.stocktake.data.database.entities.Stocktake

class StocktakeItemsContent(
    private val items: List<StocktakeWithTotals>,
    private val scaledTypography: Typography,
    private val onNavigateToStocktakeDetails: (Long) -> Unit,
    private val showDeleteDialog: MutableState<Stocktake?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws IndexOutOfBoundsException.
        val item = items[index]
        StocktakeItem(
            stocktake = item,
            onClick = StocktakeDetailsClick(onNavigateToStocktakeDetails, item),
            onDelete = StocktakeDeleteRequest(item, showDeleteDialog),
            scaledTypography = scaledTypography
        )
    }
}
