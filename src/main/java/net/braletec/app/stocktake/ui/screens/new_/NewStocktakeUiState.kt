/*
 * Holds the immutable form state for creating a stocktake, with defaults for an empty form, a
 * quick stocktake and SMB as export mode and backend. Two derived properties read these fields, so
 * they stay consistent with whatever copy of the state is current.
 */
package net.braletec.app.stocktake.ui.screens.new_

import net.braletec.app.stocktake.data.database.entities.ExportMode
import net.braletec.app.stocktake.data.database.entities.TallyType
import net.braletec.app.stocktake.data.stocktools.StockToolsSession
import net.braletec.app.stocktake.ui.screens.settings.NetworkExportBackend

data class NewStocktakeUiState(
    val name: String = "",
    val staffNames: String = "",
    val location: String = "",
    val comment: String = "",
    val selectedTallyType: TallyType? = null,
    val isQuickStocktake: Boolean = true,
    val plu: String = "",
    val parentId: Long? = null,
    val exportMode: ExportMode = ExportMode.SMB_DEFAULT,
    val isSmbConfigComplete: Boolean = false,
    val isCreating: Boolean = false,
    val createError: String? = null,
    // Network export backend state
    val networkBackend: NetworkExportBackend = NetworkExportBackend.SMB,
    val isStockToolsConfigComplete: Boolean = false,
    val stockToolsSessions: List<StockToolsSession> = emptyList(),
    val isLoadingSessions: Boolean = false,
    val sessionLoadError: String? = null,
    val selectedServerSession: StockToolsSession? = null
) {
    /**
     * True only for the two network export modes; any other ExportMode value gives false.
     */
    val isNetworkModeSelected: Boolean
        get() = exportMode == ExportMode.SMB_DEFAULT || exportMode == ExportMode.STOCK_TOOLS
    /**
     * Picks the completeness flag that matches the chosen backend, e.g. STOCK_TOOLS with
     * isSmbConfigComplete true but isStockToolsConfigComplete false gives false.
     */
    val isNetworkConfigComplete: Boolean
        get() = when (networkBackend) {
            NetworkExportBackend.SMB -> isSmbConfigComplete
            NetworkExportBackend.STOCK_TOOLS -> isStockToolsConfigComplete
        }
}
