/*
 * Bundles the tally screen's dependencies into a function object of type (Uri?) -> Unit, so it can
 * serve as a result callback that forwards each delivered URI to viewLengthTallyScreenUriResult.
 */
package net.braletec.app.stocktake.ui.screens.quick

import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel
import net.braletec.app.stocktake.util.ExcelExporter

/**
 * Passes a picked document URI on to the length tally screen's result handler.
 */
class ViewLengthTallyUriCallback(private val viewModel: QuickLengthTallyViewModel, private val uiState: State<QuickLengthTallyUiState>, private val settingsViewModel: SettingsViewModel, private val excelExporter: ExcelExporter, private val onNavigateBack: () -> Unit, private val showErrorDialog: MutableState<String?>) : (Uri?) -> Unit {
    /**
     * A null uri is forwarded as well, leaving the receiving function to decide what a missing
     * result means.
     */
    override fun invoke(uri: Uri?) = viewLengthTallyScreenUriResult(viewModel, uiState, settingsViewModel, excelExporter, onNavigateBack, showErrorDialog, uri)
}
