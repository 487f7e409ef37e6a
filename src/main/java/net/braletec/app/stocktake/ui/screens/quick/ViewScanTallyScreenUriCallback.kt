package net.braletec.app.stocktake.ui.screens.quick

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel
import net.braletec.app.stocktake.util.ExcelExporter

/**
 * Builds the result callback for a document picker whose contract yields a nullable Uri; every
 * argument is captured and forwarded unchanged to onUriPicked.
 */
@Suppress("FunctionName")
internal fun ViewScanTallyScreenUriCallback(
    viewModel: QuickScanTallyViewModel,
    uiState: State<QuickScanTallyUiState>,
    settingsViewModel: SettingsViewModel,
    exporter: ExcelExporter,
    onNavigateBack: () -> Unit,
    showErrorDialog: MutableState<String?>
): (Uri?) -> Unit = object : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        // uri is null when the picker is dismissed without a choice, so onUriPicked must cope with
        // a missing Uri.
        onUriPicked(viewModel, uiState, settingsViewModel, exporter, onNavigateBack, showErrorDialog, uri)
    }
}

/**
 * Export-and-complete picker result: writes the chosen file, then completes the tally and leaves.
 */
private fun onUriPicked(
    model: QuickScanTallyViewModel,
    uiState: State<QuickScanTallyUiState>,
    settingsViewModel: SettingsViewModel,
    exporter: ExcelExporter,
    onNavigateBack: () -> Unit,
    showErrorDialog: MutableState<String?>,
    uri: Uri?
) {
    uri?.let {
        // Same refresh as the plain export; it is not awaited, so the written rows are those
        // uiState holds now.
        model.refreshTallyData()
        uiState.value.stocktake?.let { stocktake ->
            val deviceName = settingsViewModel.getDeviceName()
            // Completion and navigation sit inside the try so a throwing export leaves the
            // tally open and shows the error dialog instead.
            try {
                exporter.exportScanTally(
                    stocktake = stocktake,
                    scanTallies = uiState.value.scanTallies,
                    uri = it,
                    deviceName = deviceName
                ) { model.onExportSuccess() }

                // Completion runs only after exportScanTally returns without throwing, and
                // only when the user picked a file, since a null uri skips this whole block.
                model.onCompleteTally()
                onNavigateBack()
            } catch (e: Exception) {
                showErrorDialog.value = "Error exporting file: ${e.message ?: "Unknown error"}"
            }
        }
    }
}
