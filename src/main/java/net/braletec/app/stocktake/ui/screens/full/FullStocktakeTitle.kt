/*
 * Outside tally-selection mode the title is fixed text, and inside that mode it shows the number
 * of selected items.
 */
package net.braletec.app.stocktake.ui.screens.full

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * Title composable for the Full Stocktake screen
 */
class FullStocktakeTitle(
    private val uiState: State<FullStocktakeUiState>,
    private val selectedCount: Int,
    private val hasActiveFilters: Boolean,
    private val visibleSelectedCount: Int
) {

    @Composable
    operator fun invoke() {
        Text(
            if (uiState.value.isSelectTallyMode) {
                // The shown count is added only when filters hide some selections. For example, 5
                // selected with 3 visible gives "5 selected (3 shown)".
                if (hasActiveFilters && selectedCount > visibleSelectedCount) {
                    "$selectedCount selected ($visibleSelectedCount shown)"
                } else {
                    "$selectedCount selected"
                }
            } else {
                "Full Stocktake"
            }
        )
    }
}
