/*
 * Builds the export and completion buttons of the quick-pack tally top bar by handing six
 * callbacks to TallyTopBarExportActions. Each callback captures the constructor's state holders,
 * so the export mode, error and edit dialog flags and launchers it touches are shared with the
 * screen that created this object. Two callbacks call performNetworkOrLocalExport and differ only
 * in exportAndComplete. Two open a local file picker through the matching launcher. One completes
 * the tally and goes back, and one raises the edit dialog.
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
 * Keeps no state of its own; every field comes from the caller and is read only when invoke runs
 * or a callback fires.
 */
internal class QuickPackTopBarActions(
    private val isCompleted: Boolean,
    private val parentExportMode: MutableState<ExportMode?>,
    private val viewModel: QuickPackTallyViewModel,
    private val coroutineScope: CoroutineScope,
    private val settingsViewModel: SettingsViewModel,
    private val excelExporter: ExcelExporter,
    private val context: Context,
    private val onNavigateBack: () -> Unit,
    private val uiState: State<QuickPackTallyUiState>,
    private val exportAndCompleteLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val showErrorDialog: MutableState<String?>,
    private val showEditDialog: MutableState<Boolean>
) {
    /**
     * Declared as an extension on RowScope, so it can only be called inside a Row, such as a top
     * bar's actions slot.
     */
    @Composable
    operator fun RowScope.invoke() {
        // Reading parentExportMode.value here subscribes this composable to it, so a change
        // recomposes and re-checks whether long-press local export is offered; the export
        // callbacks get the state holder itself and read it when clicked.
        TallyTopBarExportActions(
            supportsLongPressLocalExport(parentExportMode.value),
            isCompleted,
            { performNetworkOrLocalExport(
                viewModel = viewModel,
                coroutineScope = coroutineScope,
                settingsViewModel = settingsViewModel,
                exporter = excelExporter,
                context = context,
                onNavigateBack = onNavigateBack,
                exportMode = parentExportMode,
                uiState = uiState,
                exportAndCompleteLauncher = exportAndCompleteLauncher,
                exportLauncher = exportLauncher,
                showErrorDialog = showErrorDialog,
                exportAndComplete = false)
            },
            { launchLocalExportPicker(
                viewModel = viewModel,
                uiState = uiState,
                settingsViewModel = settingsViewModel,
                exporter = excelExporter,
                exportLauncher = exportLauncher) },
            { performNetworkOrLocalExport(
                viewModel = viewModel,
                coroutineScope = coroutineScope,
                settingsViewModel = settingsViewModel,
                exporter = excelExporter,
                context = context,
                onNavigateBack = onNavigateBack,
                exportMode = parentExportMode,
                uiState = uiState,
                exportAndCompleteLauncher = exportAndCompleteLauncher,
                exportLauncher = exportLauncher,
                showErrorDialog = showErrorDialog,
                exportAndComplete = true)
            },
            { launchLocalExportAndCompletePicker(
                viewModel = viewModel,
                uiState = uiState,
                settingsViewModel = settingsViewModel,
                exporter = excelExporter,
                exportAndCompleteLauncher = exportAndCompleteLauncher) },
            {
                // The tally is marked complete before navigating back, so the completion call is
                // made while this screen is still current.
                viewModel.onCompleteTally()
                onNavigateBack()
            },
            { showEditDialog.value = true }
        )
    }
}
