/*
 * Collects each emitted list of child stocktakes into the view model's UI state, pairing every
 * child with its totals.
 */
package net.braletec.app.stocktake.ui.screens.full

import kotlinx.coroutines.flow.FlowCollector

import net.braletec.app.stocktake.data.database.entities.Stocktake

internal class ChildStocktakesCollector(
    private val viewModel: FullStocktakeViewModel,
) : FlowCollector<List<Stocktake>> {

    override suspend fun emit(value: List<Stocktake>) {
        // Copies the current state so only the child list changes.
        viewModel._uiState.value = viewModel._uiState.value.copy(
            childStocktakesWithTotals = value.map { viewModel.buildChildWithTotals(it) },
        )
    }
}
