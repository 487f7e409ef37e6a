/*
 * Takes a child stocktake load failure and emits nothing to the collector, so no new list arrives.
 */
package net.braletec.app.stocktake.ui.screens.full

import kotlinx.coroutines.flow.FlowCollector

import net.braletec.app.stocktake.data.database.entities.Stocktake

internal suspend fun loadChildStocktakesError(
    collector: FlowCollector<List<Stocktake>>,
    error: Throwable,
) {
    // Load errors are ignored.
}
