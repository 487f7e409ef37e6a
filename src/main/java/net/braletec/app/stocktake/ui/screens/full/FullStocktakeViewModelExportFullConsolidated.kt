/*
 * Passes the whole child list to the aggregator's full aggregation and returns its consolidated
 * result unchanged.
 */
package net.braletec.app.stocktake.ui.screens.full

import net.braletec.app.stocktake.data.database.entities.Stocktake
import net.braletec.app.stocktake.util.export.ConsolidatedAggregateResult
import net.braletec.app.stocktake.util.export.ConsolidatedExportAggregator

internal suspend fun exportFullConsolidated(
    aggregator: ConsolidatedExportAggregator,
    children: List<Stocktake>,
): ConsolidatedAggregateResult =
    aggregator.aggregateFull(children)
