/*
 * Displays one length-tally stocktake and sends its export either to a network target picked by
 * the parent stocktake's export mode or to a file the user chooses, optionally completing the
 * tally afterwards. The screen composable owns the UI state and passes State and MutableState
 * holders (UI state, error message, edit-dialog flag, parent export mode) to the top-bar actions
 * and to the top-level helper functions, so those helpers read current values and can open
 * dialogs. Each export path first calls refreshTallyData on the view model. It then either runs a
 * network export in a coroutine or launches a save picker whose result writes the workbook through
 * ExcelExporter. In the helpers shown, completing the tally and navigating back follow only an
 * export that did not fail.
 */
package net.braletec.app.stocktake.ui.screens.quick

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.braletec.app.stocktake.data.database.entities.ExportMode
import net.braletec.app.stocktake.data.database.entities.LengthTally
import net.braletec.app.stocktake.ui.components.ExportDocumentContract
import net.braletec.app.stocktake.ui.components.StocktakeDetailsCard
import net.braletec.app.stocktake.ui.components.StocktakeEditDialog
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel
import net.braletec.app.stocktake.util.ExcelExporter
import net.braletec.app.stocktake.util.HtmlPrintManager
import net.braletec.app.stocktake.util.HtmlPrinter

/**
 * Shows one length-tally stocktake with its totals and per-length table. Export, complete and edit
 * actions come from TopBarActionsContent; once the stocktake has an end time the complete icon
 * shows it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ViewLengthTallyScreen(
    stocktakeId: Long,
    onNavigateBack: () -> Unit,
    onNavigateToEnter: () -> Unit,
    settingsViewModel: SettingsViewModel,
    model: QuickLengthTallyViewModel = viewModel(
        factory = QuickLengthTallyViewModelFactory(stocktakeId)
    )
) {
    // The State object is kept alongside the delegated value because the launcher callback and the
    // top-bar actions receive it and read .value when they run, not the value from this
    // composition.
    val uiStateHolder = model.uiState.collectAsState()
    val uiState by uiStateHolder
    // Held as a MutableState so TopBarActionsContent can open the stocktake edit dialog by setting
    // it; showEditDialog below is only a delegate over this same object.
    val editDialogState = remember { mutableStateOf(false) }
    var showEditDialog by editDialogState
    var editingTally by remember { mutableStateOf<LengthTally?>(null) }
    var editingCount by remember { mutableStateOf("") }
    var showTable by remember { mutableStateOf(true) }
    // Holds the tally whose count is being edited. A non-null value shows the count dialog, and
    // null closes it.
    var showCountEditDialog by remember { mutableStateOf<LengthTally?>(null) }
    var newCount by remember { mutableStateOf("") }
    // Shared with the export helpers and the picker callback, which write a message here. Any
    // non-null value shows the error dialog at the end of this composable.
    val errorDialogState = remember { mutableStateOf<String?>(null) }
    var showErrorDialog by errorDialogState
    // Starts as MANUAL, so until the parent lookup below sets another mode, exports go to the
    // local save picker.
    val parentExportMode = remember { mutableStateOf(ExportMode.MANUAL) }

    // A stocktake counts as completed once it has an end time. A stocktake that has not loaded yet
    // (null) also gives false.
    val isCompleted = uiState.stocktake?.endDateTime != null
    val context = LocalContext.current
    // Remembered so the exporter stays one instance across recompositions instead of being built
    // again on each one.
    val exporter = remember { ExcelExporter(context) }
    val printer = remember { HtmlPrinter(context) }
    val manager = remember { HtmlPrintManager(context) }
    // This scope is tied to the composable, so coroutines launched from it, such as the network
    // exports, are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Load parent's export mode
    LaunchedEffect(uiState.stocktake) {
        // Stays MANUAL unless this stocktake has a parent. MANUAL sends both export buttons to
        // the local save picker.
        parentExportMode.value = uiState.stocktake?.parentStocktakeId?.let { parentId ->
            model.getParentStocktake()?.exportMode
        } ?: ExportMode.MANUAL
    }

    // Show toast when re-export flag is set
    LaunchedEffect(uiState.showReExportToast) {
        // The effect reruns whenever the flag changes. Clearing the flag right after the toast
        // makes the effect rerun with false, so each time the flag is set, one toast appears.
        if (uiState.showReExportToast) {
            android.widget.Toast.makeText(context, "Marked for re-export", android.widget.Toast.LENGTH_SHORT).show()
            model.clearReExportToast()
        }
    }

    // Refresh data when the screen is displayed
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this reload runs once when the screen enters composition, not on every
        // recomposition.
        model.refreshTallyData()
    }

    // The picker returns a null Uri when the user cancels, and then nothing is written. A chosen
    // Uri gets a workbook built from the stocktake and tallies read from the UI state at that
    // moment, and onExportSuccess is passed to the exporter as its completion callback.
    val exportLauncher = rememberLauncherForActivityResult(
        contract = ExportDocumentContract(settingsViewModel),
        onResult = { uri ->
            uri?.let {
                model.refreshTallyData()
                val stocktake = uiState.stocktake
                if (stocktake != null) {
                    val exportStyle = settingsViewModel.getLengthExportStyle()
                    exporter.exportLengthTally(
                        stocktake = stocktake,
                        tallies = uiState.tallies,
                        uri = it,
                        exportStyle = exportStyle,
                        deviceName = settingsViewModel.getDeviceName()
                    ) {
                        model.onExportSuccess()
                    }
                }
            }
        }
    )

    // Uses the same picker contract as the plain export, but its result goes to
    // ViewLengthTallyUriCallback. That callback receives the view model, the UI state holder, the
    // exporter, the back navigation and the error state.
    val exportAndCompleteLauncher = rememberLauncherForActivityResult(
        contract = ExportDocumentContract(settingsViewModel),
        onResult = ViewLengthTallyUriCallback(model, uiStateHolder, settingsViewModel, exporter, onNavigateBack, errorDialogState)
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Length Tally") },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Navigate back")
                    }
                },
                actions = {
                    with(TopBarActionsContent(isCompleted, parentExportMode, model, scope, settingsViewModel, exporter, context, onNavigateBack, uiStateHolder, exportAndCompleteLauncher, exportLauncher, errorDialogState, editDialogState)) {
                        invoke()
                    }
                }
            )
        }
    ) { paddingValues ->

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            StocktakeDetailsCard(
                stocktake = uiState.stocktake,
                totalCount = uiState.totalLength
            )

            // Opens the length entry screen; the table below shows whatever tallies the view
            // model's state holds.
            Button(
                onClick = onNavigateToEnter,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
            ) {
                Icon(Icons.Default.Add, contentDescription = "Add length")
                Spacer(modifier = Modifier.padding(horizontal = 4.dp))
                Text("Add Length")
            }

            // Table header with toggle
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Length Tally Table",
                    style = MaterialTheme.typography.titleMedium
                )
                // Only hides or shows the table; the tally data stays in the UI state either way.
                IconButton(onClick = { showTable = !showTable }) {
                    Icon(
                        imageVector = if (showTable) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                        contentDescription = if (showTable) "Hide table" else "Show table"
                    )
                }
            }

            if (showTable) {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp)
                ) {
                    // Tapping a count stores that tally in showCountEditDialog, which opens the
                    // set-count dialog for it.
                    LengthTallyTable(
                        tallies = uiState.tallies,
                        onEdit = { tallyToEdit ->
                            editingTally = tallyToEdit
                        },
                        onCountClick = { tally ->
                            showCountEditDialog = tally
                        }
                    )
                }
            }
        }
    }


    // Edit stocktake dialog
    if (showEditDialog) {
        // Field edits go straight to the view model's change handlers as the user types. onSave
        // calls onUpdateStocktake before closing, while dismissing only hides the dialog.
        StocktakeEditDialog(
            stocktake = uiState.stocktake,
            onDismiss = { showEditDialog = false },
            onNameChange = model::onNameChange,
            onLocationChange = model::onLocationChange,
            onStaffNamesChange = model::onStaffNamesChange,
            onPluChange = model::onPluChange,
            onCommentChange = model::onCommentChange,
            onSave = {
                model.onUpdateStocktake()
                showEditDialog = false
            }
        )
    }

    // Edit count dialog
    showCountEditDialog?.let { tally ->
        AlertDialog(
            onDismissRequest = { showCountEditDialog = null; newCount = "" },
            confirmButton = {
                val countValue = newCount.toIntOrNull()
                TextButton(
                    onClick = {
                        if (countValue != null && countValue >= 0) {
                            // Save accepts only a whole number of zero or more. For example, "12"
                            // saves 12, while "", "-3" or "1.5" give null or a negative value and
                            // keep the button disabled. The count is sent keyed by the tally's
                            // length, which the title shows with two decimals, so 2.4 reads "Set
                            // Count for 2.40m".
                            model.onSetCount(tally.length, countValue)
                            // Clearing both the selected tally and the text closes the dialog and
                            // leaves an empty field for the next tally opened.
                            showCountEditDialog = null
                            newCount = ""
                        }
                    },
                    enabled = countValue != null && countValue >= 0
                ) {
                    Text("Save")
                }
            },
            dismissButton = {
                TextButton(onClick = { showCountEditDialog = null; newCount = "" }) {
                    Text("Cancel")
                }
            },
            title = { Text("Set Count for ${String.format("%.2f", tally.length)}m") },
            text = {
                OutlinedTextField(
                    value = newCount,
                    onValueChange = { newCount = it },
                    label = { Text("New Count") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done
                    )
                )
            }
        )
    }

    // Error dialog
    showErrorDialog?.let { error ->
        AlertDialog(
            onDismissRequest = { showErrorDialog = null },
            confirmButton = {
                TextButton(onClick = { showErrorDialog = null }) {
                    // Both OK and dismissing the dialog set the error to null, which removes the
                    // dialog.
                    Text("OK")
                }
            },
            title = { Text("Error") },
            text = { Text(error) }
        )
    }
}

/**
 * Result of the export-and-complete picker: writes the chosen file, then completes the tally and
 * leaves the screen.
 */
internal fun viewLengthTallyScreenUriResult(
    viewModel: QuickLengthTallyViewModel,
    uiState: State<QuickLengthTallyUiState>,
    settingsViewModel: SettingsViewModel,
    excelExporter: ExcelExporter,
    onNavigateBack: () -> Unit,
    showErrorDialog: MutableState<String?>,
    uri: Uri?
) {
    // A null Uri means the picker was cancelled, so nothing is exported, completed or navigated.
    uri?.let {
        viewModel.refreshTallyData()
        // Reads the state holder's current value at callback time rather than a value captured
        // when the launcher was created.
        val stocktake = uiState.value.stocktake
        if (stocktake != null) {
            val exportStyle = settingsViewModel.getLengthExportStyle()
            // The try covers export, completion and navigation. If exportLengthTally throws, the
            // tally is not completed, the screen stays open, and the message goes to the error
            // dialog, for example "Error exporting file: Unknown error" when the exception has no
            // message. onCompleteTally and onNavigateBack run as soon as exportLengthTally returns
            // without throwing.
            try {
                excelExporter.exportLengthTally(
                    stocktake = stocktake,
                    tallies = uiState.value.tallies,
                    uri = it,
                    exportStyle = exportStyle,
                    deviceName = settingsViewModel.getDeviceName()
                ) {
                    viewModel.onExportSuccess()
                }
                viewModel.onCompleteTally()
                onNavigateBack()
            } catch (e: Exception) {
                showErrorDialog.value = "Error exporting file: ${e.message ?: "Unknown error"}"
            }
        }
    }
}

/**
 * Launches the plain-export picker with a suggested file name. The name comes from
 * generateFilename using the stocktake name, the device name, the "LengthTally" label and the
 * stocktake's tallyCount. With no stocktake loaded, nothing is launched.
 */
internal fun launchLocalExportPicker(
    viewModel: QuickLengthTallyViewModel,
    uiState: State<QuickLengthTallyUiState>,
    settingsViewModel: SettingsViewModel,
    excelExporter: ExcelExporter,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>
) {
    viewModel.refreshTallyData()
    uiState.value.stocktake?.let { stocktake ->
        val baseLabel = "LengthTally"
        val deviceName = settingsViewModel.getDeviceName()
        exportLauncher.launch(excelExporter.generateFilename(stocktake.name, deviceName, baseLabel, stocktake.tallyCount))
    }
}

/**
 * Builds the same suggested file name as launchLocalExportPicker, but opens the
 * export-and-complete launcher instead of the plain one. Nothing is launched when no stocktake is
 * loaded.
 */
internal fun launchLocalExportAndCompletePicker(
    viewModel: QuickLengthTallyViewModel,
    uiState: State<QuickLengthTallyUiState>,
    settingsViewModel: SettingsViewModel,
    excelExporter: ExcelExporter,
    exportAndCompleteLauncher: ManagedActivityResultLauncher<String, Uri?>
) {
    viewModel.refreshTallyData()
    uiState.value.stocktake?.let { stocktake ->
        val baseLabel = "LengthTally"
        val deviceName = settingsViewModel.getDeviceName()
        exportAndCompleteLauncher.launch(excelExporter.generateFilename(stocktake.name, deviceName, baseLabel, stocktake.tallyCount))
    }
}

/**
 * Exports through the parent stocktake's network target (SMB or StockTools); without one,
 * opens the local save picker. With [completeAfterExport], a successful upload also completes the
 * tally and navigates back.
 */
internal fun performNetworkOrLocalExport(
    viewModel: QuickLengthTallyViewModel,
    coroutineScope: CoroutineScope,
    settingsViewModel: SettingsViewModel,
    excelExporter: ExcelExporter,
    context: Context,
    onNavigateBack: () -> Unit,
    parentExportMode: MutableState<ExportMode>,
    uiState: State<QuickLengthTallyUiState>,
    exportAndCompleteLauncher: ManagedActivityResultLauncher<String, Uri?>,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    showErrorDialog: MutableState<String?>,
    completeAfterExport: Boolean
) {
    // The refresh is requested before the coroutine starts, and the export calls that follow run
    // inside the screen's coroutine scope.
    viewModel.refreshTallyData()
    coroutineScope.launch {
        val deviceName = settingsViewModel.getDeviceName()
        // Computed before the export so the failure fallback text can read "Upload failed" for
        // StockTools and "Export failed" for any other mode.
        val isStockTools = parentExportMode.value == ExportMode.STOCK_TOOLS
        // Only SMB_DEFAULT and STOCK_TOOLS reach a network call; every other mode, MANUAL
        // included, gives null. A null returned by exportToSmbIfNeeded or
        // exportToStockToolsIfNeeded is handled the same way.
        val result = when (parentExportMode.value) {
            ExportMode.SMB_DEFAULT -> viewModel.exportToSmbIfNeeded(
                excelExporter, settingsViewModel.getSmbConfig(), deviceName, settingsViewModel.getLengthExportStyle()
            )
            ExportMode.STOCK_TOOLS -> viewModel.exportToStockToolsIfNeeded(
                settingsViewModel.getStockToolsConfig(), buildStockToolsUploadContext(context, deviceName)
            )
            else -> null // No network target: use the local picker below
        }
        // A null result opens a local picker: the export-and-complete picker when
        // completeAfterExport is true, otherwise the plain one. A non-null result is never
        // followed by a picker.
        if (result == null) {
            if (completeAfterExport) launchLocalExportAndCompletePicker(viewModel, uiState, settingsViewModel, excelExporter, exportAndCompleteLauncher)
            else launchLocalExportPicker(viewModel, uiState, settingsViewModel, excelExporter, exportLauncher)
        } else {
            // Completing and navigating back happen only on success.
            result.fold(
                onSuccess = { message ->
                    android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_SHORT).show()
                    if (completeAfterExport) { viewModel.onCompleteTally(); onNavigateBack() }
                },
                onFailure = { error ->
                    showErrorDialog.value = error.message ?: if (isStockTools) "Upload failed" else "Export failed"
                }
            )
        }
    }
}
