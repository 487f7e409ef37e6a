package net.braletec.app.stocktake.ui.screens.new_

import androidx.compose.runtime.State
import net.braletec.app.stocktake.data.database.entities.ExportMode

/** Loads open Stock Tools sessions when exporting to Stock Tools and the network is configured. */
suspend fun loadOpenSessionsIfNeeded(
    networkConfigured: Boolean,
    viewModel: NewStocktakeViewModel,
    uiState: State<NewStocktakeUiState>
) {
    // Sessions are only fetched for Stock Tools export with a configured network; otherwise
    // nothing is requested and the list stays as it was.
    if (uiState.value.exportMode == ExportMode.STOCK_TOOLS && networkConfigured) {
        viewModel.loadOpenSessions()
    }
}
