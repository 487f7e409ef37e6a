/*
 * Immutable session summary in which location and start time may be null, while every other field
 * is required.
 */
package net.braletec.app.stocktake.data.stocktools

data class StockToolsSession(
    val sessionId: Int,
    val name: String,
    val location: String?,
    val status: String,
    val isQuick: Boolean,
    val startedAt: String?,
    val tallyCount: Int,
)
