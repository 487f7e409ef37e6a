/*
 * Records one PLU count change with its old and new counts and direction.
 */
package net.braletec.app.stocktake.ui.screens.quick

internal data class ScanUndoEntry(
    val plu: String,
    val oldCount: Int,
    val newCount: Int,
    val isIncrement: Boolean,
)
