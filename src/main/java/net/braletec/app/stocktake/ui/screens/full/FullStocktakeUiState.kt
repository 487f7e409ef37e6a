package net.braletec.app.stocktake.ui.screens.full

import net.braletec.app.stocktake.data.database.entities.Stocktake
import net.braletec.app.stocktake.ui.screens.main.StocktakeWithTotals

// UI state for the full stocktake screen with export support
data class FullStocktakeUiState(
    val stocktake: Stocktake? = null,
    val childStocktakesWithTotals: List<StocktakeWithTotals> = emptyList(),
    val hasError: Boolean = false,
    // Export state
    val isExporting: Boolean = false,
    val exportMessage: String = "",
    val exportCancelled: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null,
    val filterQuery: String = "",
    val showOnlyNoPlu: Boolean = false,
    val exportFilter: ChildExportFilter = ChildExportFilter.NOT_EXPORTED_ONLY,
    val isSelectTallyMode: Boolean = false,
    val selectedChildIds: Set<Long> = emptySet()
)
