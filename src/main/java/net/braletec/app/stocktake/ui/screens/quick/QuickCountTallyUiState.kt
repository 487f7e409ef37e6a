/*
 * Immutable snapshot of the count tally screen: the loaded stocktake, running count, log lines,
 * and flags for undo, errors, edits and re-export prompting.
 */
package net.braletec.app.stocktake.ui.screens.quick

import java.time.LocalDateTime

import net.braletec.app.stocktake.data.database.entities.Stocktake

data class QuickCountTallyUiState(
    val stocktake: Stocktake? = null,
    val currentCount: Int = 0,
    val logEntries: List<String> = emptyList(),
    val canUndo: Boolean = false,
    val hasError: Boolean = false,
    val isModified: Boolean = false,
    val exportedDateTimeOnLoad: LocalDateTime? = null,
    val showReExportToast: Boolean = false
)
