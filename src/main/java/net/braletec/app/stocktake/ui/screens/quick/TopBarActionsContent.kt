/*
 * Connects the tally screen's top-bar export buttons to the export routines, holding every
 * dependency they need so the actions slot can call it with no arguments. A tap on export or on
 * export-and-complete runs performNetworkOrLocalExport, and the two taps differ only in
 * completeAfterExport. Long presses skip that path and go straight to the local file pickers
 * through the matching launcher. Completing without export marks the tally complete in the view
 * model before navigating back, and edit only raises the dialog flag.
 */
package net.braletec.app.stocktake.ui.screens.quick

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope

import net.braletec.app.stocktake.data.database.entities.ExportMode
import net.braletec.app.stocktake.ui.components.TallyTopBarExportActions
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel
import net.braletec.app.stocktake.util.ExcelExporter

/**
 * Scaffold content for the `TopAppBar`'s `actions` slot.
 */
internal class TopBarActionsContent(private val isCompleted: Boolean, private val parentExportMode: MutableState<ExportMode>, private val viewModel: QuickLengthTallyViewModel, private val coroutineScope: CoroutineScope, private val settingsViewModel: SettingsViewModel, private val excelExporter: ExcelExporter, private val context: Context, private val onNavigateBack: () -> Unit, private val uiState: State<QuickLengthTallyUiState>, private val exportAndCompleteLauncher: ManagedActivityResultLauncher<String, Uri?>, private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>, private val showErrorDialog: MutableState<String?>, private val showEditDialog: MutableState<Boolean>) {
    /**
     * Declared as an extension on RowScope so it can run inside the TopAppBar actions lambda,
     * which supplies that receiver.
     */
    @Composable
    fun RowScope.invoke() {
        // Long press is enabled only when supportsLongPressLocalExport accepts the current export
        // mode, and reading parentExportMode.value here redraws the bar when the mode changes.
        // Each pair of handlers keeps to its own launcher: plain export uses exportLauncher, and
        // export-and-complete uses exportAndCompleteLauncher.
        TallyTopBarExportActions(longPressEnabled = supportsLongPressLocalExport(parentExportMode.value), isCompleted = isCompleted, onExportClick = { performNetworkOrLocalExport(viewModel = viewModel, coroutineScope = coroutineScope, settingsViewModel = settingsViewModel, excelExporter = excelExporter, context = context, onNavigateBack = onNavigateBack, parentExportMode = parentExportMode, uiState = uiState, exportAndCompleteLauncher = exportAndCompleteLauncher, exportLauncher = exportLauncher, showErrorDialog = showErrorDialog, completeAfterExport = false) }, onExportLongPress = { launchLocalExportPicker(viewModel = viewModel, uiState = uiState, settingsViewModel = settingsViewModel, excelExporter = excelExporter, exportLauncher = exportLauncher) }, onExportAndCompleteClick = { performNetworkOrLocalExport(viewModel = viewModel, coroutineScope = coroutineScope, settingsViewModel = settingsViewModel, excelExporter = excelExporter, context = context, onNavigateBack = onNavigateBack, parentExportMode = parentExportMode, uiState = uiState, exportAndCompleteLauncher = exportAndCompleteLauncher, exportLauncher = exportLauncher, showErrorDialog = showErrorDialog, completeAfterExport = true) }, onExportAndCompleteLongPress = { launchLocalExportAndCompletePicker(viewModel = viewModel, uiState = uiState, settingsViewModel = settingsViewModel, excelExporter = excelExporter, exportAndCompleteLauncher = exportAndCompleteLauncher) }, onComplete = {
            // Complete tally without export
            viewModel.onCompleteTally()
            onNavigateBack()
        }, onEdit = { showEditDialog.value = true })
    }
}
