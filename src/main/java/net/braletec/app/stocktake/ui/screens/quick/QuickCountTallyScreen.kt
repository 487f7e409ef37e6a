package net.braletec.app.stocktake.ui.screens.quick

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel
import net.braletec.app.stocktake.util.ExcelExporter
import net.braletec.app.stocktake.util.HtmlPrintManager
import net.braletec.app.stocktake.util.HtmlPrinter
import net.braletec.app.stocktake.util.SoundManager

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
    val uiState by viewModel.uiState.collectAsState()
    val settingsUiState by settingsViewModel.uiState.collectAsState()
    var showEditDialog by remember { mutableStateOf(false) }
    var showEnterCountDialog by remember { mutableStateOf(false) }
    var enteredCount by remember { mutableStateOf("") }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Null means either no parent or a parent not yet loaded, and both lead to a local export.
    var parentExportMode by remember { mutableStateOf<net.braletec.app.stocktake.data.database.entities.ExportMode?>(null) }
    val logScrollState = rememberScrollState()
    val context = LocalContext.current
    val excelExporter = remember { ExcelExporter(context) }
    val htmlPrinter = remember { HtmlPrinter(context) }
    val htmlPrintManager = remember { HtmlPrintManager(context) }
    val soundManager = remember { SoundManager.getInstance(context) }
    val scope = rememberCoroutineScope()
    val isTabletMode = settingsViewModel.isTabletModeEnabled
    val buttonSoundsEnabled = settingsViewModel.isButtonSoundsEnabled

    // Scale typography for tablet mode
    val typography = net.braletec.app.stocktake.ui.theme.scaleForTabletMode(
        MaterialTheme.typography,
        isTabletMode
    )

    // Button padding and icon size based on tablet mode
    val buttonVerticalPadding = if (isTabletMode) 24.dp else 16.dp
    // Tablet mode enlarges touch targets, e.g. 24.dp padding and 24.dp icons against 16.dp and
    // 18.dp.
    val buttonIconSize = if (isTabletMode) 24.dp else 18.dp

    // Check if stocktake has ended
    val stocktakeEnded = uiState.stocktake?.endDateTime != null

    // Load parent stocktake info if this is a child stocktake
    LaunchedEffect(uiState.stocktake) {
        val stocktake = uiState.stocktake
        if (stocktake?.parentStocktakeId != null) {
            val parent = viewModel.getParentStocktake()
            // A missing parent gives null, which routes exports to the local file picker.
            parentExportMode = parent?.exportMode
        } else {
            parentExportMode = null
        }
    }

    // Define helper function to handle exports with launcher
    fun handleExport(uri: Uri?) {
        // A null uri means the user closed the document picker without choosing a file, so nothing
        // is exported and the tally is left as it is.
        if (uri != null) {
            // Refresh data before exporting
            viewModel.refreshCountData()

            uiState.stocktake?.let { stocktake ->
                val deviceName = settingsViewModel.getDeviceName()
                val filename = excelExporter.generateFilename(
                    stocktakeName = stocktake.name,
                    parentName = deviceName,
                    operation = "CountTally",
                    tallyNumber = stocktake.tallyCount
                )

                excelExporter.exportCountTally(stocktake, uiState.currentCount, uri, deviceName) {
                    viewModel.onExportSuccess()
                }
            }
        }
    }

    // Define helper function to handle exports with completion
    fun handleExportWithCompletion(uri: Uri?) {
        // A cancelled picker leaves the tally incomplete and the screen open; completion only
        // follows a chosen file.
        if (uri != null) {
            // Refresh data before exporting
            viewModel.refreshCountData()

            uiState.stocktake?.let { stocktake ->
                val deviceName = settingsViewModel.getDeviceName()
                val filename = excelExporter.generateFilename(
                    stocktakeName = stocktake.name,
                    parentName = deviceName,
                    operation = "CountTally",
                    tallyNumber = stocktake.tallyCount
                )

                try {
                    // Completion and navigation run straight after this call returns, so they do
                    // not wait for the onExportSuccess callback. Only an exception thrown
                    // synchronously by exportCountTally stops them.
                    excelExporter.exportCountTally(stocktake, uiState.currentCount, uri, deviceName) {
                        viewModel.onExportSuccess()
                    }

                    // Only complete the tally after successful export
                    viewModel.onCompleteTally()
                    onNavigateBack()
                } catch (e: Exception) {
                    // Show error dialog to the user
                    errorMessage = "Error exporting file: ${e.message ?: "Unknown error"}"
                }
            }
        }
    }

    // Both launchers take the suggested file name as input and hand back the chosen document Uri,
    // or null on cancel. One exports only; the other also completes and leaves the screen.
    val exportLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/vnd.ms-excel"),
        onResult = { uri -> handleExport(uri) }
    )

    // Launcher for Export & Complete button
    val exportAndCompleteLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/vnd.ms-excel"),
        onResult = { uri -> handleExportWithCompletion(uri) }
    )

    // Show toast when re-export is marked
    LaunchedEffect(uiState.showReExportToast) {
        // The flag is cleared straight after showing the toast, so one mark gives one toast, even
        // when the key is later set true again.
        if (uiState.showReExportToast) {
            Toast.makeText(context, "Marked for re-export", Toast.LENGTH_SHORT).show()
            viewModel.clearReExportToast()
        }
    }

    // Auto-scroll to bottom when new log entries are added
    LaunchedEffect(uiState.logEntries) {
        // maxValue is read after the new entries are laid out, so with 0 entries the scroll target
        // is 0 and the call does nothing.
        logScrollState.animateScrollTo(logScrollState.maxValue)
    }

    Scaffold(
        topBar = {
            QuickCountTopBar(
                typography = typography,
                onNavigateBack = onNavigateBack,
                buttonSoundsEnabled = buttonSoundsEnabled,
                soundManager = soundManager,
                isTabletMode = isTabletMode,
                stocktakeEnded = stocktakeEnded,
                parentExportMode = parentExportMode,
                viewModel = viewModel,
                scope = scope,
                settingsViewModel = settingsViewModel,
                excelExporter = excelExporter,
                context = context,
                uiState = uiState,
                exportAndCompleteLauncher = exportAndCompleteLauncher,
                exportLauncher = exportLauncher,
                onErrorMessageChange = { errorMessage = it },
                onShowEditDialogChange = { showEditDialog = it }
            )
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
                QuickCountEntryCard(
                    buttonVerticalPadding = buttonVerticalPadding,
                    viewModel = viewModel,
                    buttonSoundsEnabled = buttonSoundsEnabled,
                    soundManager = soundManager,
                    typography = typography,
                    onShowEnterCountDialogChange = { showEnterCountDialog = it },
                    uiState = uiState,
                    buttonIconSize = buttonIconSize
                )
            }

            // Log Box
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
            ) {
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
                QuickCountActionButtons(
                    buttonVerticalPadding = buttonVerticalPadding,
                    viewModel = viewModel,
                    buttonSoundsEnabled = buttonSoundsEnabled,
                    soundManager = soundManager,
                    typography = typography
                )
            }
        }

        // Edit, enter count and error dialogs
        QuickCountEditDialogs(
            showEditDialog = showEditDialog,
            onDismissEditDialog = { showEditDialog = false },
            viewModel = viewModel,
            buttonSoundsEnabled = buttonSoundsEnabled,
            soundManager = soundManager,
            typography = typography,
            uiState = uiState,
            showEnterCountDialog = showEnterCountDialog,
            onDismissEnterCountDialog = { showEnterCountDialog = false },
            enteredCount = enteredCount,
            onEnteredCountChange = { enteredCount = it },
            errorMessage = errorMessage,
            onErrorMessageChange = { errorMessage = it }
        )
    }
}

private fun playButtonSound(enabled: Boolean, manager: SoundManager) {
    if (enabled) {
        manager.playClickSound()
    }
}

private fun launchLocalExportPicker(
    viewModel: QuickCountTallyViewModel,
    uiState: QuickCountTallyUiState,
    settingsViewModel: SettingsViewModel,
    excelExporter: ExcelExporter,
    launcher: ManagedActivityResultLauncher<String, Uri?>
) {
    // Refreshing before the picker opens lets the count settle while the user picks a file; the
    // filename uses the current tallyCount.
    viewModel.refreshCountData()
    uiState.stocktake?.let { stocktake ->
        val deviceName = settingsViewModel.getDeviceName()
        val filename = excelExporter.generateFilename(
            stocktakeName = stocktake.name,
            parentName = deviceName,
            operation = "CountTally",
            tallyNumber = stocktake.tallyCount
        )
        // If the stocktake is not loaded yet, no picker opens and the button press does nothing.
        launcher.launch(filename)
    }
}

private fun launchLocalExportAndCompletePicker(
    viewModel: QuickCountTallyViewModel,
    uiState: QuickCountTallyUiState,
    settingsViewModel: SettingsViewModel,
    excelExporter: ExcelExporter,
    launcher: ManagedActivityResultLauncher<String, Uri?>
) {
    // Same as the local export picker, but its launcher's result goes on to complete the tally
    // after the file is written.
    viewModel.refreshCountData()
    uiState.stocktake?.let { stocktake ->
        val deviceName = settingsViewModel.getDeviceName()
        val filename = excelExporter.generateFilename(
            stocktakeName = stocktake.name,
            parentName = deviceName,
            operation = "CountTally",
            tallyNumber = stocktake.tallyCount
        )
        launcher.launch(filename)
    }
}

private fun performNetworkOrLocalExport(
    viewModel: QuickCountTallyViewModel,
    scope: CoroutineScope,
    buttonSoundsEnabled: Boolean,
    soundManager: SoundManager,
    settingsViewModel: SettingsViewModel,
    excelExporter: ExcelExporter,
    context: Context,
    onNavigateBack: () -> Unit,
    parentExportMode: ExportMode?,
    uiState: QuickCountTallyUiState,
    exportAndCompleteLauncher: ManagedActivityResultLauncher<String, Uri?>,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    onErrorMessageChange: (String?) -> Unit,
    alsoComplete: Boolean
) {
    // The sound plays and the data refresh starts before the coroutine, so the click is heard even
    // if the export later fails.
    playButtonSound(buttonSoundsEnabled, soundManager)
    viewModel.refreshCountData()
    scope.launch {
        val deviceName = settingsViewModel.getDeviceName()
        // Only the parent's export mode decides the route; a top-level stocktake or any other mode
        // always uses the local file picker.
        when (parentExportMode) {
            ExportMode.SMB_DEFAULT -> {
                val result = viewModel.exportToSmbIfNeeded(
                    excelExporter,
                    settingsViewModel.getSmbConfig(),
                    deviceName
                )
                // A null result means no network export was made for this tally, so the user is
                // sent to the local file picker instead.
                if (result == null) {
                    if (alsoComplete) {
                        // The picker is launched with the uiState passed in when the button was
                        // pressed, not a fresh one.
                        launchLocalExportAndCompletePicker(viewModel, uiState, settingsViewModel, excelExporter, exportAndCompleteLauncher)
                    } else {
                        launchLocalExportPicker(viewModel, uiState, settingsViewModel, excelExporter, exportLauncher)
                    }
                } else {
                    // A null success message falls back to the default text; the tally is
                    // completed only on success and only when alsoComplete is set.
                    result.onSuccess { message ->
                        Toast.makeText(context, message ?: "Exported successfully", Toast.LENGTH_SHORT).show()
                        if (alsoComplete) {
                            viewModel.onCompleteTally()
                            onNavigateBack()
                        }
                    }.onFailure { error ->
                        onErrorMessageChange(error.message ?: "Export failed")
                    }
                }
            }
            ExportMode.STOCK_TOOLS -> {
                val stockToolsConfig = settingsViewModel.getStockToolsConfig()
                // The upload context carries the device name that the network export uses.
                val uploadContext = buildStockToolsUploadContext(context, deviceName)
                val result = viewModel.exportToStockToolsIfNeeded(stockToolsConfig, uploadContext)
                // As with the network-share branch, a null result falls back to a local file
                // export.
                if (result == null) {
                    if (alsoComplete) {
                        launchLocalExportAndCompletePicker(viewModel, uiState, settingsViewModel, excelExporter, exportAndCompleteLauncher)
                    } else {
                        launchLocalExportPicker(viewModel, uiState, settingsViewModel, excelExporter, exportLauncher)
                    }
                } else {
                    result.onSuccess { message ->
                        Toast.makeText(context, message ?: "Uploaded successfully", Toast.LENGTH_SHORT).show()
                        if (alsoComplete) {
                            viewModel.onCompleteTally()
                            onNavigateBack()
                        }
                    }.onFailure { error ->
                        onErrorMessageChange(error.message ?: "Upload failed")
                    }
                }
            }
            else -> {
                if (alsoComplete) {
                    launchLocalExportAndCompletePicker(viewModel, uiState, settingsViewModel, excelExporter, exportAndCompleteLauncher)
                } else {
                    launchLocalExportPicker(viewModel, uiState, settingsViewModel, excelExporter, exportLauncher)
                }
            }
        }
    }
}
