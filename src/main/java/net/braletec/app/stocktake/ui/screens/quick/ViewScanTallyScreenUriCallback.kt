package net.braletec.app.stocktake.ui.screens.quick

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import net.braletec.app.stocktake.data.database.entities.ExportMode
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel
import net.braletec.app.stocktake.util.ExcelExporter

/**
 * Builds the result callback for a document picker whose contract yields a nullable Uri; every
 * argument is captured and forwarded unchanged to onUriPicked.
 */
@Suppress("FunctionName")
private fun ViewScanTallyScreenUriCallback(
    viewModel: QuickScanTallyViewModel,
    uiState: State<QuickScanTallyUiState>,
    settingsViewModel: SettingsViewModel,
    exporter: ExcelExporter,
    onNavigateBack: () -> Unit,
    exportMode: MutableState<ExportMode?>
): (Uri?) -> Unit = object : (Uri?) -> Unit {
    override fun invoke(p1: Uri?) {
        // p1 is null when the picker is dismissed without a choice, so onUriPicked must cope with
        // a missing Uri.
        onUriPicked(viewModel, uiState, settingsViewModel, exporter, onNavigateBack, exportMode, p1)
    }
}
