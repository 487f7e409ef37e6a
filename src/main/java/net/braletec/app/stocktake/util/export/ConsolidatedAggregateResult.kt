/*
 * Outcome of building consolidated PLU sections: the sections, or a failure message.
 */
package net.braletec.app.stocktake.util.export

sealed class ConsolidatedAggregateResult {
    data class Success(val sections: List<PluSection>) : ConsolidatedAggregateResult()
    data class Failure(val message: String) : ConsolidatedAggregateResult()
}
