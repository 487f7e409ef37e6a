/*
 * Adapts onExportUriPicked into a (Uri?) -> Unit so it can serve as a file-picker result callback,
 * with the view model, state, exporter and dialog holder bound once.
 */
package net.braletec.app.stocktake.ui.screens.quick

import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel
import net.braletec.app.stocktake.util.ExcelExporter

class QuickCountTallyUriCallback(
    private val viewModel: QuickCountTallyViewModel,
    private val uiState: State<QuickCountTallyUiState>,
    private val settingsViewModel: SettingsViewModel,
    private val excelExporter: ExcelExporter,
    private val onNavigateBack: () -> Unit,
    private val showErrorDialog: MutableState<String?>
) : (Uri?) -> Unit {
    /**
     * The picked uri is passed on unchanged, including null when the picker returns none, and
     * onExportUriPicked handles that case.
     */
    override fun invoke(uri: Uri?) = onExportUriPicked(viewModel, uiState, settingsViewModel, excelExporter, onNavigateBack, showErrorDialog, uri)
}
