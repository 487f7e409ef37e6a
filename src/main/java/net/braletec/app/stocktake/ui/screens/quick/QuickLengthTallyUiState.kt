/*
 * Immutable snapshot of the length tally screen: the stocktake, its length tallies, log lines, a
 * total length, and flags for undo, errors, modification and re-export prompting; every field has
 * an empty default.
 */
package net.braletec.app.stocktake.ui.screens.quick

import java.time.LocalDateTime

import net.braletec.app.stocktake.data.database.entities.LengthTally
import net.braletec.app.stocktake.data.database.entities.Stocktake

data class QuickLengthTallyUiState(
    val stocktake: Stocktake? = null,
    val tallies: List<LengthTally> = emptyList(),
    val logEntries: List<String> = emptyList(),
    val canUndo: Boolean = false,
    val showError: Boolean = false,
    val totalLength: Double = 0.0,
    val hasBeenModified: Boolean = false,
    val exportedDateTimeOnLoad: LocalDateTime? = null,
    val showReExportToast: Boolean = false
)
