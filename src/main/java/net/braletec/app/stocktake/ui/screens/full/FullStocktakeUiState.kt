package net.braletec.app.stocktake.ui.screens.full

import net.braletec.app.stocktake.data.database.entities.Stocktake
import net.braletec.app.stocktake.ui.screens.main.StocktakeWithTotals

// UI state for the full stocktake screen with export support
data class FullStocktakeUiState(
    val stocktake: Stocktake? = null,
    val childStocktakesWithTotals: List<StocktakeWithTotals> = emptyList(),
    val showError: Boolean = false,
    // Export state
    val isExporting: Boolean = false,
    val exportProgress: String = "",
    val exportCancelled: Boolean = false,
    val exportError: String? = null,
    val exportSuccessMessage: String? = null,
    val filterQuery: String = "",
    val showOnlyNoPlu: Boolean = false,
    val exportFilter: ChildExportFilter = ChildExportFilter.NOT_EXPORTED_ONLY,
    val isSelectTallyMode: Boolean = false,
    val selectedChildIds: Set<Long> = emptySet()
)
