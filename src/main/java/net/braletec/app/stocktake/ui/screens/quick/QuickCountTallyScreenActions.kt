/*
 * Builds the export, complete and edit actions for the quick count tally top bar by wiring each
 * button of TallyTopBarExportActions to shared helper functions. A tap on export or
 * export-and-complete goes through performNetworkOrLocalExport, and the two taps differ only in
 * the andComplete flag. A long press plays the button sound and opens a local file picker directly
 * through the matching launcher. Complete tells the view model and then navigates back, while edit
 * only sets showEditDialog so the screen shows its dialog. The class holds no state of its own;
 * mutable state lives in the State and MutableState holders the screen passes in.
 */
package net.braletec.app.stocktake.ui.screens.quick

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import net.braletec.app.stocktake.data.database.entities.ExportMode
import net.braletec.app.stocktake.ui.components.TallyTopBarExportActions
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel
import net.braletec.app.stocktake.util.ExcelExporter
import net.braletec.app.stocktake.util.SoundManager

/**
 * isCompleted, isTabletMode and buttonSoundsEnabled are plain values fixed at construction, so
 * changing them needs a new instance. parentExportMode, uiState, showErrorDialog and
 * showEditDialog are state holders, so they are read or written with their current values when an
 * action runs.
 */
class QuickCountTallyScreenActions(
    private val isCompleted: Boolean,
    private val isTabletMode: Boolean,
    private val parentExportMode: MutableState<ExportMode?>,
    private val viewModel: QuickCountTallyViewModel,
    private val coroutineScope: CoroutineScope,
    private val buttonSoundsEnabled: Boolean,
    private val soundManager: SoundManager,
    private val settingsViewModel: SettingsViewModel,
    private val excelExporter: ExcelExporter,
    private val context: Context,
    private val onNavigateBack: () -> Unit,
    private val uiState: State<QuickCountTallyUiState>,
    private val exportAndCompleteLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val showErrorDialog: MutableState<String?>,
    private val showEditDialog: MutableState<Boolean>
) {
    /**
     * The RowScope argument is not used here. Reading parentExportMode.value inside this
     * composable subscribes to it, so a change of export mode recomposes the bar and updates the
     * long-press flag.
     */
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Long-press local export is offered only when the parent's export mode supports it.
        val longPressExportEnabled = supportsLongPressLocalExport(parentExportMode.value)
        // The tap handlers pass buttonSoundsEnabled and soundManager on instead of playing the
        // sound here, while the long-press, complete and edit handlers play it themselves first.
        // Each long-press path gets only the launcher for its own mode: exportLauncher for export
        // and exportAndCompleteLauncher for export-and-complete. Complete calls onCompleteTally
        // before onNavigateBack, so the view model is told before the screen leaves. Icons are 32
        // dp in tablet mode and 24 dp otherwise.
        TallyTopBarExportActions(
            longPressEnabled = longPressExportEnabled,
            isCompleted = isCompleted,
            onExportClick = {
                performNetworkOrLocalExport(
                    viewModel = viewModel,
                    coroutineScope = coroutineScope,
                    buttonSoundsEnabled = buttonSoundsEnabled,
                    soundManager = soundManager,
                    settingsViewModel = settingsViewModel,
                    excelExporter = excelExporter,
                    context = context,
                    onNavigateBack = onNavigateBack,
                    parentExportMode = parentExportMode,
                    uiState = uiState,
                    exportAndCompleteLauncher = exportAndCompleteLauncher,
                    exportLauncher = exportLauncher,
                    showErrorDialog = showErrorDialog,
                    andComplete = false
                )
            },
            onExportLongPress = {
                playButtonSound(buttonSoundsEnabled, soundManager)
                launchLocalExportPicker(
                    viewModel = viewModel,
                    uiState = uiState,
                    settingsViewModel = settingsViewModel,
                    excelExporter = excelExporter,
                    exportLauncher = exportLauncher
                )
            },
            onExportAndCompleteClick = {
                performNetworkOrLocalExport(
                    viewModel = viewModel,
                    coroutineScope = coroutineScope,
                    buttonSoundsEnabled = buttonSoundsEnabled,
                    soundManager = soundManager,
                    settingsViewModel = settingsViewModel,
                    excelExporter = excelExporter,
                    context = context,
                    onNavigateBack = onNavigateBack,
                    parentExportMode = parentExportMode,
                    uiState = uiState,
                    exportAndCompleteLauncher = exportAndCompleteLauncher,
                    exportLauncher = exportLauncher,
                    showErrorDialog = showErrorDialog,
                    andComplete = true
                )
            },
            onExportAndCompleteLongPress = {
                playButtonSound(buttonSoundsEnabled, soundManager)
                launchLocalExportAndCompletePicker(
                    viewModel = viewModel,
                    uiState = uiState,
                    settingsViewModel = settingsViewModel,
                    excelExporter = excelExporter,
                    exportAndCompleteLauncher = exportAndCompleteLauncher
                )
            },
            onComplete = {
                playButtonSound(buttonSoundsEnabled, soundManager)
                viewModel.onCompleteTally()
                onNavigateBack()
            },
            onEdit = {
                playButtonSound(buttonSoundsEnabled, soundManager)
                showEditDialog.value = true
            },
            iconSize = if (isTabletMode) 32.dp else 24.dp
        )
    }
}
