package net.braletec.app.stocktake.ui.screens.full

import java.time.LocalDateTime

import kotlinx.coroutines.flow.update

import net.braletec.app.stocktake.data.database.entities.Stocktake

internal suspend fun FullStocktakeViewModel.markSelectedAsExported(selected: List<Stocktake>) {
    // Updates are not transactional: if one fails, earlier children stay marked and later ones are
    // skipped.
    try {
        // One timestamp is taken before the loop so every child in the batch gets the same
        // exportedDateTime.
        val now = LocalDateTime.now()
        for (child in selected) {
            stocktakeDao.updateStocktake(child.copy(exportedDateTime = now))
        }
    } catch (e: Exception) {
        _uiState.update {
            it.copy(errorMessage = "Failed to mark as exported: ${e.message}")
        }
    }
}
