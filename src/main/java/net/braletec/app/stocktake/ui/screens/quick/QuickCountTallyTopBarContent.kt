/*
 * Builds the top app bar for the quick-count tally screen. The constructor captures the state,
 * callbacks and helpers that the bar needs, and calling the instance renders the bar. Each slot of
 * the bar is filled by building a small helper object and invoking it right away.
 */
package net.braletec.app.stocktake.ui.screens.quick

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import net.braletec.app.stocktake.data.database.entities.ExportMode
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel
import net.braletec.app.stocktake.util.ExcelExporter
import net.braletec.app.stocktake.util.SoundManager

/**
 * The actions helper receives parentExportMode, showErrorDialog and showEditDialog as mutable
 * state, so it can change them and the caller sees those changes; this class only hands them on.
 */
internal class QuickCountTallyTopBarContent(
    private val scaledTypography: Typography,
    private val onNavigateBack: () -> Unit,
    private val buttonSoundsEnabled: Boolean,
    private val soundManager: SoundManager,
    private val isTabletMode: Boolean,
    private val isCompleted: Boolean,
    private val parentExportMode: MutableState<ExportMode?>,
    private val viewModel: QuickCountTallyViewModel,
    private val coroutineScope: CoroutineScope,
    private val settingsViewModel: SettingsViewModel,
    private val excelExporter: ExcelExporter,
    private val context: Context,
    private val uiState: State<QuickCountTallyUiState>,
    private val exportAndCompleteLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val showErrorDialog: MutableState<String?>,
    private val showEditDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The actions slot runs with a RowScope receiver, so this passes that scope on to the
        // actions content.
        TopAppBar(
            title = { QuickCountTallyScreenTitle(scaledTypography)() },
            navigationIcon = { QuickCountTallyScreenNavButton(
                onNavigateBack, buttonSoundsEnabled, soundManager, isTabletMode
            )() },
            actions = { QuickCountTallyScreenActions(
                isCompleted, isTabletMode, parentExportMode, viewModel, coroutineScope,
                buttonSoundsEnabled, soundManager, settingsViewModel, excelExporter, context,
                onNavigateBack, uiState, exportAndCompleteLauncher, exportLauncher,
                showErrorDialog, showEditDialog
            )(this) }
        )
    }
}
