/*
 * Builds the "View Tally" top app bar as a composable lambda that the caller must run inside
 * composition. The back button only calls onNavigateBack. A tap on either export action goes
 * through performNetworkOrLocalExport, with false for a plain export and true for
 * export-and-complete. A long press goes straight to the matching local file picker. Complete
 * marks the tally done and then navigates back, while edit only sets showEditDialog.
 */
package net.braletec.app.stocktake.ui.screens.quick

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import net.braletec.app.stocktake.data.database.entities.ExportMode
import net.braletec.app.stocktake.ui.components.TallyTopBarExportActions
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel
import net.braletec.app.stocktake.util.ExcelExporter

/**
 * parentExportMode.value is read inside the actions slot, so the long-press setting follows later
 * changes to that state when the bar recomposes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Suppress("FunctionName")
internal fun ViewScanTallyTopBar(
    onNavigateBack: () -> Unit,
    isCompleted: Boolean,
    parentExportMode: MutableState<ExportMode?>,
    viewModel: QuickScanTallyViewModel,
    coroutineScope: CoroutineScope,
    settingsViewModel: SettingsViewModel,
    excelExporter: ExcelExporter,
    context: Context,
    uiState: State<QuickScanTallyUiState>,
    exportAndCompleteLauncher: ManagedActivityResultLauncher<String, Uri?>,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    showErrorDialog: MutableState<String?>,
    showEditDialog: MutableState<Boolean>
): @Composable () -> Unit = {
        TopAppBar(
            title = { Text("View Tally") },
            navigationIcon = { IconButton({
                // Going back this way neither exports nor completes the tally, unlike onComplete
                // below.
                onNavigateBack()
            }, enabled = true, content = ComposableSingletonsScanProductsScreenKt.backIcon) },
            actions = { val supportsLongPressForExport = supportsLongPressLocalExport(parentExportMode.value)
                TallyTopBarExportActions(longPressEnabled = supportsLongPressForExport, isCompleted = isCompleted, onExportClick = {
                    performNetworkOrLocalExport(viewModel, coroutineScope, settingsViewModel, excelExporter, context, onNavigateBack, parentExportMode, uiState, exportAndCompleteLauncher, exportLauncher, showErrorDialog, false)
                }, onExportLongPress = {
                    launchLocalExportPicker(viewModel, uiState, settingsViewModel, excelExporter, exportLauncher)
                }, onExportAndCompleteClick = {
                    performNetworkOrLocalExport(viewModel, coroutineScope, settingsViewModel, excelExporter, context, onNavigateBack, parentExportMode, uiState, exportAndCompleteLauncher, exportLauncher, showErrorDialog, true)
                }, onExportAndCompleteLongPress = {
                    launchLocalExportAndCompletePicker(viewModel, uiState, settingsViewModel, excelExporter, exportAndCompleteLauncher)
                }, onComplete = {
                    viewModel.onCompleteTally()
                    onNavigateBack()
                }, onEdit = remember { {
                    // remember keeps the same lambda across recompositions, and the lambda only
                    // flips showEditDialog to true.
                    showEditDialog.value = true
                } })
            })
}
