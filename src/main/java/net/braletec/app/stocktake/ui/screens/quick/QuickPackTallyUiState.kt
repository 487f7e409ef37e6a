/*
 * Immutable snapshot of the quick pack tally screen: the stocktake, its packs, the new-pack input,
 * the pack under edit, error and modified flags, the export time seen on load and a re-export
 * toast flag, all with empty defaults.
 */
package net.braletec.app.stocktake.ui.screens.quick

import java.time.LocalDateTime

import net.braletec.app.stocktake.data.database.entities.PackTally
import net.braletec.app.stocktake.data.database.entities.Stocktake

data class QuickPackTallyUiState(
    val stocktake: Stocktake? = null,
    val packs: List<PackTally> = emptyList(),
    val newPack: NewPackState = NewPackState(),
    val hasError: Boolean = false,
    val editingPack: PackTally? = null,
    val isModified: Boolean = false,
    val exportedDateTimeOnLoad: LocalDateTime? = null,
    val showReExportToast: Boolean = false
)
