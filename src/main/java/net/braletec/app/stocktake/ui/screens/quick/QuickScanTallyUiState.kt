/*
 * Holds the screen state for quick scan tallying: the loaded stocktake and its tallies, totals,
 * recent scans paired with an optional count, log lines, and flags for undo, errors, updating,
 * modification and a re-export toast.
 */
package net.braletec.app.stocktake.ui.screens.quick

import java.time.LocalDateTime

import kotlin.Pair

import net.braletec.app.stocktake.data.database.entities.ScanTally
import net.braletec.app.stocktake.data.database.entities.Stocktake

/**
 * Every field has a default, so the no-argument constructor gives an empty state with no
 * stocktake.
 */
data class QuickScanTallyUiState(
    val stocktake: Stocktake? = null,
    val scanTallies: List<ScanTally> = emptyList(),
    val totalUniqueProducts: Int = 0,
    val totalItemsScanned: Int = 0,
    val recentScans: List<Pair<String, Int?>> = emptyList(),
    val logEntries: List<String> = emptyList(),
    val canUndo: Boolean = false,
    val showError: Boolean = false,
    val isUpdating: Boolean = false,
    val hasBeenModified: Boolean = false,
    val exportedDateTimeOnLoad: LocalDateTime? = null,
    val showReExportToast: Boolean = false
)
