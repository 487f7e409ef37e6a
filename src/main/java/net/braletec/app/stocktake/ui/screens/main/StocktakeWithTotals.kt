/*
 * Pairs a Stocktake with aggregate values; totals default to null, kept distinct from zero, while
 * packCount defaults to 0.
 */
package net.braletec.app.stocktake.ui.screens.main

import net.braletec.app.stocktake.data.database.entities.Stocktake

data class StocktakeWithTotals(
    val stocktake: Stocktake,
    val totalCount: Int? = null,
    val totalLength: Double? = null,
    val packCount: Int = 0,
    val hasBlankPluData: Boolean = false,
    val packLineSearchText: String = ""
)
