/*
 * Builds the list of export choices for the export dialog. Each button first clears
 * showExportDialog, which closes the dialog. It then either calls one export method on the view
 * model or, for Selected PLUs, opens a second dialog. Which buttons appear depends on isStockTools
 * and talliesNeedingExport. Every button is disabled while uiState reports isExporting, so no new
 * export can start from here while one runs.
 */
package net.braletec.app.stocktake.ui.screens.full

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel

/**
 * The MutableState values belong to the caller. Writing them here is how a click closes this
 * dialog, or opens the selected-PLU dialog and clears its input.
 */
internal class FullStocktakeExportButtons(
    val isStockTools: Boolean,
    val talliesNeedingExport: Int,
    val selectedCount: Int,
    val viewModel: FullStocktakeViewModel,
    val context: Context,
    val settingsViewModel: SettingsViewModel,
    val deviceName: String,
    val showExportDialog: MutableState<Boolean>,
    val uiState: State<FullStocktakeUiState>,
    val selectedPluInput: MutableState<String>,
    val showSelectedPluExportDialog: MutableState<Boolean>,
) {
    /**
     * uiState.value is read during composition, so when isExporting changes the buttons recompose
     * and their enabled states switch together.
     */
    @Composable
    fun Content() {
        // The order is Full Consolidated, Selected PLUs, non-exported tallies, selected tallies,
        // then Full Data. In Stock Tools mode only the two tally buttons can appear, and the
        // selected tallies button always does.
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Full Consolidated (primary export) — regular mode only
            if (!isStockTools) {
                Button(
                    onClick = {
                        showExportDialog.value = false
                        viewModel.exportFullConsolidated(context, settingsViewModel, deviceName)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !uiState.value.isExporting,
                    content = {
                        Text("Full Consolidated")
                    }
                )
                // Starts no export. It empties selectedPluInput so the next dialog opens blank,
                // then swaps this dialog for the selected-PLU one, whose Save button runs the
                // export.
                OutlinedButton(
                    onClick = {
                        showExportDialog.value = false
                        selectedPluInput.value = ""
                        showSelectedPluExportDialog.value = true
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !uiState.value.isExporting,
                    content = {
                        Text("Selected PLUs...")
                    }
                )
            }
            // Non-exported / changed tallies
            if (talliesNeedingExport > 0) {
                // Shown only for a positive count, which the label repeats.
                OutlinedButton(
                    onClick = {
                        showExportDialog.value = false
                        viewModel.exportAll(context, settingsViewModel, deviceName)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !uiState.value.isExporting,
                    content = {
                        with(NonExportedTalliesLabel(isStockTools, talliesNeedingExport)) { Content() }
                    }
                )
            }
            // Selected tallies, enabled only while something is selected
            OutlinedButton(
                onClick = {
                    showExportDialog.value = false
                    viewModel.exportSelectedTallies(context, settingsViewModel, deviceName)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = selectedCount > 0 && !uiState.value.isExporting,
                content = {
                    with(SelectedTalliesLabel(selectedCount, isStockTools)) { Content() }
                }
            )
            // Full data for combining — regular mode only
            if (!isStockTools) {
                // Calls exportFullDataForCombining, and is hidden in Stock Tools mode like the
                // first two buttons.
                OutlinedButton(
                    onClick = {
                        showExportDialog.value = false
                        viewModel.exportFullDataForCombining(context, settingsViewModel, deviceName)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !uiState.value.isExporting,
                    content = {
                        Text("Full Data for Stock Tools")
                    }
                )
            }
        }
    }
}
