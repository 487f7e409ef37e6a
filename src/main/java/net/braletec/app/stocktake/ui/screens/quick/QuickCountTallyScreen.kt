/*
 * Drives the quick count tally screen: it collects the tally and settings state, lays out a
 * summary, count buttons, a scrolling log and action buttons, and hosts the edit, enter-count and
 * error dialogs. The export helpers here pick one of three routes from the parent stocktake's
 * export mode: an SMB share, a Stock Tools upload, or a local file chosen through a
 * document-create launcher. A network export that returns null falls back to the matching local
 * picker helper. The screen's remembered states (dialog flags, entered count, error message,
 * parent export mode) are handed by reference to child composables and helpers, so their writes
 * open or close dialogs owned here. A tally is completed only after a network export succeeds, or
 * after the Export & Complete picker's write returns without throwing.
 */
package net.braletec.app.stocktake.ui.screens.quick

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.braletec.app.stocktake.data.database.entities.ExportMode
import net.braletec.app.stocktake.ui.components.ExportDocumentContract
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel
import net.braletec.app.stocktake.util.ExcelExporter
import net.braletec.app.stocktake.util.HtmlPrintManager
import net.braletec.app.stocktake.util.HtmlPrinter
import net.braletec.app.stocktake.util.SoundManager

/**
 * The tally view model is built per stocktakeId through its factory. The settings view model is
 * passed in and supplies tablet mode, button sounds, device name and the export configs used
 * below.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuickCountTallyScreen(
    stocktakeId: Long,
    onNavigateBack: () -> Unit,
    settingsViewModel: SettingsViewModel,
    viewModel: QuickCountTallyViewModel = viewModel(
        factory = QuickCountTallyViewModelFactory(stocktakeId)
    )
) {
    // The State holder is kept next to the delegated value so helpers and launcher callbacks can
    // read uiState.value when they run, rather than a value captured during an earlier
    // composition.
    val uiStateHolder = viewModel.uiState.collectAsState()
    val uiState by uiStateHolder
    val settingsUiState by settingsViewModel.uiState.collectAsState()
    val showEditDialog = remember { mutableStateOf(false) }
    val showEnterCountDialog = remember { mutableStateOf(false) }
    // Raw text typed into the enter-count dialog, shared by the text field and both of that
    // dialog's buttons.
    val enteredCount = remember { mutableStateOf("") }
    // Any non-null text opens the error dialog at the bottom of the screen; export failures write
    // into it, and dismissing the dialog sets it back to null.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Stays null until the effect below loads the parent. A null value, as for a stocktake with no
    // parent, sends every export to a local file picker.
    val parentExportMode = remember { mutableStateOf<net.braletec.app.stocktake.data.database.entities.ExportMode?>(null) }
    val logScrollState = rememberScrollState()
    val context = LocalContext.current
    // Remembered so recompositions reuse one exporter, printer and print manager per screen
    // instead of building new ones on each pass.
    val excelExporter = remember { ExcelExporter(context) }
    val htmlPrinter = remember { HtmlPrinter(context) }
    val htmlPrintManager = remember { HtmlPrintManager(context) }
    val soundManager = remember { SoundManager.getInstance(context) }
    val scope = rememberCoroutineScope()
    val isTabletMode = settingsViewModel.isTabletModeEnabled()
    val buttonSoundsEnabled = settingsViewModel.isButtonSoundsEnabled()

    // Scale typography for tablet mode
    val typography = net.braletec.app.stocktake.ui.theme.scaleForTabletMode(
        MaterialTheme.typography,
        isTabletMode
    )

    // Button padding and icon size based on tablet mode
    val buttonVerticalPadding = if (isTabletMode) 24.dp else 16.dp
    // For example, tablet mode gives 24 dp icons against 18 dp otherwise, alongside 24 dp against
    // 16 dp of vertical button padding.
    val buttonIconSize = if (isTabletMode) 24.dp else 18.dp

    // Check if stocktake has ended
    val stocktakeEnded = uiState.stocktake?.endDateTime != null

    // Load parent stocktake info if this is a child stocktake
    LaunchedEffect(uiState.stocktake) {
        val stocktake = uiState.stocktake
        // The effect restarts whenever the stocktake object changes, cancelling any parent lookup
        // still running. Only a stocktake with a parentStocktakeId triggers the lookup, and a
        // parent that comes back null also leaves the mode null.
        if (stocktake?.parentStocktakeId != null) {
            val parent = viewModel.getParentStocktake()
            parentExportMode.value = parent?.exportMode
        } else {
            parentExportMode.value = null
        }
    }

    // Define helper function to handle exports with launcher
    fun handleExport(uri: Uri?) {
        // A null uri, as when no file is chosen, ends the export without writing anything.
        if (uri != null) {
            // Refresh data before exporting
            viewModel.refreshCountData()

            uiState.stocktake?.let { stocktake ->
                val deviceName = settingsViewModel.getDeviceName()
                val filename = excelExporter.generateFilename(
                    stocktakeName = stocktake.name,
                    deviceName = deviceName,
                    tallyType = "CountTally",
                    tallyCount = stocktake.tallyCount
                )

                // Uses the count captured in this composition's state; onExportSuccess is passed
                // as the exporter's completion lambda, and the tally is not completed on this
                // path.
                excelExporter.exportCountTally(stocktake, uiState.currentCount, uri, deviceName) {
                    viewModel.onExportSuccess()
                }
            }
        }
    }

    // Plain export launcher: the file name given to launch seeds the picker, and the picked uri
    // comes back to handleExport. The second launcher below is kept separate so its result goes to
    // the Export & Complete handler instead.
    val exportLauncher = rememberLauncherForActivityResult(
        contract = ExportDocumentContract(settingsViewModel),
        onResult = { uri -> handleExport(uri) }
    )

    // Launcher for Export & Complete button
    val exportAndCompleteLauncher = rememberLauncherForActivityResult(
        contract = ExportDocumentContract(settingsViewModel),
        onResult = QuickCountTallyUriCallback(viewModel, uiStateHolder, settingsViewModel, excelExporter, onNavigateBack, errorMessage)
    )

    // Show toast when re-export is marked
    LaunchedEffect(uiState.showReExportToast) {
        // The flag is cleared right after the toast so that one mark gives one toast. The effect
        // is keyed on the flag, so if it stayed true a later mark could not change the key and
        // retrigger it.
        if (uiState.showReExportToast) {
            Toast.makeText(context, "Marked for re-export", Toast.LENGTH_SHORT).show()
            viewModel.clearReExportToast()
        }
    }

    // Auto-scroll to bottom when new log entries are added
    LaunchedEffect(uiState.logEntries) {
        // maxValue is the furthest scroll offset, so every change to the log list animates the log
        // to its end.
        logScrollState.animateScrollTo(logScrollState.maxValue)
    }

    // The top bar gets both launchers, the parent export mode and the error and edit dialog
    // states, so its actions can start exports and open dialogs owned by this screen. The call
    // returns a lambda that is invoked at once.
    Scaffold(
        topBar = {
            QuickCountTallyTopBarContent(
                scaledTypography = typography,
                onNavigateBack = onNavigateBack,
                buttonSoundsEnabled = buttonSoundsEnabled,
                soundManager = soundManager,
                isTabletMode = isTabletMode,
                isCompleted = stocktakeEnded,
                parentExportMode = parentExportMode,
                viewModel = viewModel,
                coroutineScope = scope,
                settingsViewModel = settingsViewModel,
                excelExporter = excelExporter,
                context = context,
                uiState = uiStateHolder,
                exportAndCompleteLauncher = exportAndCompleteLauncher,
                exportLauncher = exportLauncher,
                showErrorDialog = errorMessage,
                showEditDialog = showEditDialog
            )()
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
        ) {
            // Summary Card
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
            ) {
                QuickCountSummaryCard(
                    typography = typography,
                    uiState = uiState
                )
            }

            // Enter Count Button
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
            ) {
                // Receives the state holder and the enter-count flag, so its button can open the
                // enter-count dialog declared further down.
                QuickCountTallyButtons(
                    buttonPadding = buttonVerticalPadding,
                    viewModel = viewModel,
                    buttonSoundsEnabled = buttonSoundsEnabled,
                    soundManager = soundManager,
                    scaledTypography = typography,
                    showEnterCountDialog = showEnterCountDialog,
                    uiState = uiStateHolder,
                    buttonIconSize = buttonIconSize
                )
            }

            // Log Box
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
            ) {
                // Gets the scroll state created above, which is the state the auto-scroll effect
                // moves.
                QuickCountLogCard(
                    typography = typography,
                    isTabletMode = isTabletMode,
                    logScrollState = logScrollState,
                    uiState = uiState
                )
            }

            // Action Buttons
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
            ) {
                QuickCountTallyColumnContent(
                    buttonPadding = buttonVerticalPadding,
                    viewModel = viewModel,
                    buttonSoundsEnabled = buttonSoundsEnabled,
                    soundManager = soundManager,
                    scaledTypography = typography
                )
            }
        }

        // Edit, enter count and error dialogs
        if (showEditDialog.value) {
            // Tapping outside only clears the flag. Saving is left to the confirm button, which
            // gets the same flag so it can close the dialog.
            AlertDialog(
                onDismissRequest = { showEditDialog.value = false },
                title = { EditStocktakeTitle(typography)() },
                text = { QuickCountTallyFields(viewModel, uiStateHolder, typography) },
                confirmButton = { SaveButton(viewModel, buttonSoundsEnabled, soundManager, showEditDialog, typography)() },
                dismissButton = { CancelButton(buttonSoundsEnabled, soundManager, showEditDialog, typography)() }
            )
        }
        if (showEnterCountDialog.value) {
            // The flag and the entered text are handed to both buttons, which share that text
            // state with the field.
            AlertDialog(
                onDismissRequest = { showEnterCountDialog.value = false },
                title = { EnterCountTitle(typography)() },
                text = { CountTextField(enteredCount, typography)() },
                confirmButton = { EnterCountConfirmButton(buttonSoundsEnabled, soundManager, enteredCount, viewModel, showEnterCountDialog, typography)() },
                dismissButton = { EnterCountCancelButton(buttonSoundsEnabled, soundManager, showEnterCountDialog, enteredCount, typography)() }
            )
        }
        // Stays open while a message is set. Its only button receives the same state as the
        // dismiss handler.
        errorMessage.value?.let { error ->
            AlertDialog(
                onDismissRequest = { errorMessage.value = null },
                title = { ExportErrorTitle(typography)() },
                text = { ErrorText(error, typography)() },
                confirmButton = { ErrorDialogButton(errorMessage, typography)() }
            )
        }
    }
}

/**
 * Plays the click only when button sounds are enabled; callers pass the flag read from settings
 * during composition.
 */
internal fun playButtonSound(enabled: Boolean, manager: SoundManager) {
    if (enabled) {
        manager.playClickSound()
    }
}

/**
 * Builds a file name from the stocktake name, device name, the fixed CountTally type and the tally
 * count, then opens the plain export picker with it. Nothing launches while the stocktake is still
 * null.
 */
internal fun launchLocalExportPicker(
    viewModel: QuickCountTallyViewModel,
    uiState: State<QuickCountTallyUiState>,
    settingsViewModel: SettingsViewModel,
    excelExporter: ExcelExporter,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>
) {
    viewModel.refreshCountData()
    uiState.value.stocktake?.let { stocktake ->
        val deviceName = settingsViewModel.getDeviceName()
        val filename = excelExporter.generateFilename(
            stocktakeName = stocktake.name,
            deviceName = deviceName,
            tallyType = "CountTally",
            tallyCount = stocktake.tallyCount
        )
        exportLauncher.launch(filename)
    }
}

/**
 * Differs from launchLocalExportPicker only in the launcher it starts, so the picked uri reaches
 * the Export & Complete result handler instead of handleExport.
 */
internal fun launchLocalExportAndCompletePicker(
    viewModel: QuickCountTallyViewModel,
    uiState: State<QuickCountTallyUiState>,
    settingsViewModel: SettingsViewModel,
    excelExporter: ExcelExporter,
    exportAndCompleteLauncher: ManagedActivityResultLauncher<String, Uri?>
) {
    viewModel.refreshCountData()
    uiState.value.stocktake?.let { stocktake ->
        val deviceName = settingsViewModel.getDeviceName()
        val filename = excelExporter.generateFilename(
            stocktakeName = stocktake.name,
            deviceName = deviceName,
            tallyType = "CountTally",
            tallyCount = stocktake.tallyCount
        )
        exportAndCompleteLauncher.launch(filename)
    }
}

internal fun performNetworkOrLocalExport(
    viewModel: QuickCountTallyViewModel,
    coroutineScope: CoroutineScope,
    buttonSoundsEnabled: Boolean,
    soundManager: SoundManager,
    settingsViewModel: SettingsViewModel,
    excelExporter: ExcelExporter,
    context: Context,
    onNavigateBack: () -> Unit,
    parentExportMode: MutableState<ExportMode?>,
    uiState: State<QuickCountTallyUiState>,
    exportAndCompleteLauncher: ManagedActivityResultLauncher<String, Uri?>,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    showErrorDialog: MutableState<String?>,
    andComplete: Boolean
) {
    // The click sound and the refresh happen at once on the caller's thread. The export itself
    // runs in the given coroutine scope, so cancelling that scope cancels the export.
    playButtonSound(buttonSoundsEnabled, soundManager)
    viewModel.refreshCountData()
    coroutineScope.launch {
        val deviceName = settingsViewModel.getDeviceName()
        // The mode is read when the coroutine runs, so while the parent is still loading the value
        // is null and the else branch opens a local picker.
        when (parentExportMode.value) {
            ExportMode.SMB_DEFAULT -> {
                val result = viewModel.exportToSmbIfNeeded(
                    excelExporter,
                    settingsViewModel.getSmbConfig(),
                    deviceName
                )
                // A null result from the SMB export sends the user to the local picker matching
                // andComplete; a non-null Result is reported by toast or by the error dialog.
                if (result == null) {
                    if (andComplete) {
                        launchLocalExportAndCompletePicker(viewModel, uiState, settingsViewModel, excelExporter, exportAndCompleteLauncher)
                    } else {
                        launchLocalExportPicker(viewModel, uiState, settingsViewModel, excelExporter, exportLauncher)
                    }
                } else {
                    // A null success message falls back to the default text; the tally is
                    // completed only on success and only when andComplete is set.
                    result.onSuccess { message ->
                        Toast.makeText(context, message ?: "Exported successfully", Toast.LENGTH_SHORT).show()
                        if (andComplete) {
                            viewModel.onCompleteTally()
                            onNavigateBack()
                        }
                    }.onFailure { error ->
                        showErrorDialog.value = error.message ?: "Export failed"
                    }
                }
            }
            ExportMode.STOCK_TOOLS -> {
                val stockToolsConfig = settingsViewModel.getStockToolsConfig()
                // The upload context is built from the Android context and device name before the
                // call. As in the SMB branch, a null result falls back to a local picker.
                val uploadContext = buildStockToolsUploadContext(context, deviceName)
                val result = viewModel.exportToStockToolsIfNeeded(stockToolsConfig, uploadContext)
                if (result == null) {
                    if (andComplete) {
                        launchLocalExportAndCompletePicker(viewModel, uiState, settingsViewModel, excelExporter, exportAndCompleteLauncher)
                    } else {
                        launchLocalExportPicker(viewModel, uiState, settingsViewModel, excelExporter, exportLauncher)
                    }
                } else {
                    // For example, a success with a null message shows "Uploaded successfully",
                    // and a failure with no message puts "Upload failed" into the error dialog
                    // state, leaving the tally open.
                    result.onSuccess { message ->
                        Toast.makeText(context, message ?: "Uploaded successfully", Toast.LENGTH_SHORT).show()
                        if (andComplete) {
                            viewModel.onCompleteTally()
                            onNavigateBack()
                        }
                    }.onFailure { error ->
                        showErrorDialog.value = error.message ?: "Upload failed"
                    }
                }
            }
            else -> {
                // Covers a null mode and any mode other than the two network ones: the export goes
                // straight to a local picker, chosen by andComplete.
                if (andComplete) {
                    launchLocalExportAndCompletePicker(viewModel, uiState, settingsViewModel, excelExporter, exportAndCompleteLauncher)
                } else {
                    launchLocalExportPicker(viewModel, uiState, settingsViewModel, excelExporter, exportLauncher)
                }
            }
        }
    }
}

// Result of the Export & Complete picker (through QuickCountTallyUriCallback)
internal fun onExportUriPicked(
    viewModel: QuickCountTallyViewModel,
    uiState: State<QuickCountTallyUiState>,
    settingsViewModel: SettingsViewModel,
    excelExporter: ExcelExporter,
    onNavigateBack: () -> Unit,
    showErrorDialog: MutableState<String?>,
    uri: Uri?
) {
    // A null uri ends here with no write, no completion and no navigation.
    if (uri != null) {
        // Refresh data before exporting
        viewModel.refreshCountData()

        uiState.value.stocktake?.let { stocktake ->
            val deviceName = settingsViewModel.getDeviceName()
            val filename = excelExporter.generateFilename(
                stocktakeName = stocktake.name,
                deviceName = deviceName,
                tallyType = "CountTally",
                tallyCount = stocktake.tallyCount
            )

            // If exportCountTally throws, completion and navigation are skipped and the error
            // dialog opens instead. For example, an exception whose message is null shows "Error
            // exporting file: Unknown error".
            try {
                // onExportSuccess is passed as the exporter's completion lambda, so whether it
                // runs before the completion step below depends on when the exporter calls it.
                excelExporter.exportCountTally(stocktake, uiState.value.currentCount, uri, deviceName) {
                    viewModel.onExportSuccess()
                }

                // Only complete the tally after successful export
                viewModel.onCompleteTally()
                onNavigateBack()
            } catch (e: Exception) {
                // Show error dialog to the user
                showErrorDialog.value = "Error exporting file: ${e.message ?: "Unknown error"}"
            }
        }
    }
}
