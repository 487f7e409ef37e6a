package net.braletec.app.stocktake.ui.screens.quick

import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel
import net.braletec.app.stocktake.util.ExcelExporter

/**
 * Result handler for the export-and-complete document picker.
 */
internal fun quickPackExportAndComplete(
    viewModel: QuickPackTallyViewModel,
    uiState: State<QuickPackTallyUiState>,
    settingsViewModel: SettingsViewModel,
    exporter: ExcelExporter,
    onDone: () -> Unit,
    showState: MutableState<ExportDestinationPickerState>
): (Uri?) -> Unit = { uri ->
    handleExportAndCompleteResult(
        uri = uri,
        operation = "export quick pack tally and complete"
    ) { safeUri ->
        launchUriExport(
            viewModel = viewModel,
            uiState = uiState,
            settingsViewModel = settingsViewModel,
            exporter = exporter,
            uri = safeUri,
            thenComplete = true,
            onDone = onDone,
            showState = showState
        )
    }
}
