/*
 * Holds one tally line in which only externalLineId is required; every other field defaults to
 * null, and sortOrder defaults to zero.
 */
package net.braletec.app.stocktake.data.stocktools

data class StockToolsTallyLine(
    val externalLineId: String,
    val plu: String? = null,
    val description: String? = null,
    val packName: String? = null,
    val lengthM: Double? = null,
    val pieceCount: Int? = null,
    val quantity: Double? = null,
    val comment: String? = null,
    val sortOrder: Int = 0,
)
