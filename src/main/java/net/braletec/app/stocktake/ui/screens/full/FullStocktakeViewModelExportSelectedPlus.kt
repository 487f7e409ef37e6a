/*
 * Hands the child stocktakes and the raw PLU list text to aggregateSelectedPlus and returns its
 * consolidated result.
 */
package net.braletec.app.stocktake.ui.screens.full

import net.braletec.app.stocktake.data.database.entities.Stocktake
import net.braletec.app.stocktake.util.export.ConsolidatedAggregateResult
import net.braletec.app.stocktake.util.export.ConsolidatedExportAggregator

/**
 * The input string is forwarded unparsed, as the second argument.
 */
internal suspend fun exportSelectedPlus(
    pluListInput: String,
    aggregator: ConsolidatedExportAggregator,
    children: List<Stocktake>,
): ConsolidatedAggregateResult =
    aggregator.aggregateSelectedPlus(children, pluListInput)
