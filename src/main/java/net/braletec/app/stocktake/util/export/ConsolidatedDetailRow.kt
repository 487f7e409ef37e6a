/*
 * One consolidated stock row: text fields, a numeric total and its normalized PLU key.
 */
package net.braletec.app.stocktake.util.export

import net.braletec.app.stocktake.util.export.PluNormalizer.PluKey

data class ConsolidatedDetailRow(
    val product: String,
    val type: String,
    val location: String,
    val pack: String,
    val total: Double,
    val comment: String,
    val pluKey: PluKey
)
