package net.braletec.app.stocktake.util.export

import net.braletec.app.stocktake.util.export.PluNormalizer.PluKey

/**
 * The detail rows of one normalized PLU in a consolidated export, with the PLU as shown.
 */
data class PluSection(
    val pluKey: PluKey,
    val displayPlu: String,
    val rows: List<ConsolidatedDetailRow>
) {
    /** Sum of every row's total in this PLU. */
    val pluProductTotal: Double get() = rows.sumOf { it.total }

    /** True when a Pack row holds a fractional count, so every total prints with one decimal. */
    val hasPackDecimals: Boolean get() = rows.any { it.type == "Pack" && it.total % 1.0 != 0.0 }
}
