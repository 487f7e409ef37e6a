/*
 * Groups a tally's header fields and its lines into one immutable value that can be built by
 * supplying only externalTallyId, tallyType and tallyName.
 */
package net.braletec.app.stocktake.data.stocktools

/**
 * When left unset, isUpdate is false and lines is an empty list.
 */
data class StockToolsTallyPayload(
    val externalTallyId: String,
    val tallyType: String,
    val tallyName: String,
    val location: String? = null,
    val staffNames: String? = null,
    val plu: String? = null,
    val comment: String? = null,
    val startedAt: String? = null,
    val endedAt: String? = null,
    val tallyCount: Int? = null,
    val totalLm: Double? = null,
    val isUpdate: Boolean = false,
    val deviceId: String? = null,
    val deviceName: String? = null,
    val appVersion: String? = null,
    val lines: List<StockToolsTallyLine> = emptyList(),
)
