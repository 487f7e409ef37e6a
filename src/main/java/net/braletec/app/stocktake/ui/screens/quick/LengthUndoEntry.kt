/*
 * Records one length's count before and after a change, flagged when custom.
 */
package net.braletec.app.stocktake.ui.screens.quick

data class LengthUndoEntry(
    val length: Double,
    val previousCount: Int,
    val newCount: Int,
    val isCustomValue: Boolean = false
)
