package net.braletec.app.stocktake.ui.screens.quick

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import kotlinx.coroutines.launch
import net.braletec.app.stocktake.data.database.entities.ExportMode
import net.braletec.app.stocktake.data.database.entities.LengthTally
import net.braletec.app.stocktake.ui.components.StocktakeDetailsCard
import net.braletec.app.stocktake.ui.components.StocktakeEditDialog
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel
import net.braletec.app.stocktake.util.ExcelExporter
import net.braletec.app.stocktake.util.HtmlPrintManager
import net.braletec.app.stocktake.util.HtmlPrinter

/**
 * Shows one length-tally stocktake with its totals and per-length table. Export, complete and edit
 * actions are disabled once the stocktake has an end time.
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
    val uiState by model.uiState.collectAsState()
    var showEditDialog by remember { mutableStateOf(false) }
    var editingTally by remember { mutableStateOf<LengthTally?>(null) }
    var editingCount by remember { mutableStateOf("") }
    var showTable by remember { mutableStateOf(true) }
    var showCountEditDialog by remember { mutableStateOf<LengthTally?>(null) }
    var newCount by remember { mutableStateOf("") }
    var showErrorDialog by remember { mutableStateOf<String?>(null) }
    var parentExportMode by remember { mutableStateOf<ExportMode?>(null) }

    val isCompleted = uiState.stocktake?.endDateTime != null
    val context = LocalContext.current
    val exporter = remember { ExcelExporter(context) }
    val printer = remember { HtmlPrinter(context) }
    val manager = remember { HtmlPrintManager(context) }
    val scope = rememberCoroutineScope()

    // Load parent's export mode
    LaunchedEffect(uiState.stocktake) {
        // Stays null unless this stocktake has a parent. A null mode sends both export buttons to
        // the local save picker.
        parentExportMode = uiState.stocktake?.parentStocktakeId?.let { parentId ->
            model.getParentStocktake()?.exportMode
        }
    }

    // Show toast when re-export flag is set
    LaunchedEffect(uiState.showReExportToast) {
        if (uiState.showReExportToast) {
            android.widget.Toast.makeText(context, "Marked for re-export", android.widget.Toast.LENGTH_SHORT).show()
            // Clearing the flag right after showing the toast stops the toast from repeating when
            // the effect's key changes again.
            model.clearReExportToast()
        }
    }

    // Refresh data when the screen is displayed
    LaunchedEffect(Unit) {
        // Runs once when the screen enters composition, so counts entered on the entry screen show
        // up on return.
        model.refreshTallyData()
    }

    val exportLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/vnd.ms-excel"),
        onResult = { uri ->
            uri?.let {
                // This refresh is not awaited before uiState is read, so the export writes
                // whatever tallies uiState holds at this moment.
                model.refreshTallyData()
                // uiState is the value captured in the composition that registered this callback.
                val stocktake = uiState.stocktake
                if (stocktake != null) {
                    val exportStyle = settingsViewModel.lengthExportStyle
                    exporter.exportLengthTally(
                        stocktake = stocktake,
                        tallies = uiState.tallies,
                        uri = it,
                        exportStyle = exportStyle,
                        deviceName = settingsViewModel.deviceName
                    ) {
                        // Marks the export as done only once the exporter reports success through
                        // this callback.
                        model.onExportSuccess()
                    }
                }
            }
        }
    )

    val exportAndCompleteLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/vnd.ms-excel"),
        onResult = { uri ->
            uri?.let {
                model.refreshTallyData()
                val stocktake = uiState.stocktake
                if (stocktake != null) {
                    val exportStyle = settingsViewModel.lengthExportStyle
                    // Only exceptions thrown synchronously by exportLengthTally reach this catch.
                    // Failures that never reach the success callback are not shown here.
                    try {
                        exporter.exportLengthTally(
                            stocktake = stocktake,
                            tallies = uiState.tallies,
                            uri = it,
                            exportStyle = exportStyle,
                            deviceName = settingsViewModel.deviceName
                        ) {
                            model.onExportSuccess()
                        }
                        // Completion and navigation run as soon as exportLengthTally returns,
                        // whether or not onExportSuccess has run yet.
                        model.onCompleteTally()
                        onNavigateBack()
                    } catch (e: Exception) {
                        // A synchronous failure leaves the stocktake incomplete and the user on
                        // this screen.
                        showErrorDialog = "Error exporting file: ${e.message ?: "Unknown error"}"
                    }
                }
            }
        }
    )

    // Nothing opens when the stocktake has not loaded yet. The suggested filename comes from the
    // stocktake name, device name, a fixed label and the tally count.
    fun launchLocalExportPicker() {
        model.refreshTallyData()
        uiState.stocktake?.let { stocktake ->
            val baseLabel = "LengthTally"
            val deviceName = settingsViewModel.deviceName
            exportLauncher.launch(exporter.generateFilename(stocktake.name, deviceName, baseLabel, stocktake.tallyCount))
        }
    }

    // Same filename as the plain export, but this launcher also completes the tally and navigates
    // back.
    fun launchLocalExportAndCompletePicker() {
        model.refreshTallyData()
        uiState.stocktake?.let { stocktake ->
            val baseLabel = "LengthTally"
            val deviceName = settingsViewModel.deviceName
            exportAndCompleteLauncher.launch(exporter.generateFilename(stocktake.name, deviceName, baseLabel, stocktake.tallyCount))
        }
    }

    /**
     * Exports through the parent stocktake's network target (SMB or StockTools); without one,
     * opens the local save picker. With [alsoComplete], a successful upload also completes the
     * tally and navigates back.
     */
    fun performNetworkOrLocalExport(alsoComplete: Boolean) {
        model.refreshTallyData()
        scope.launch {
            val deviceName = settingsViewModel.deviceName
            // Captured before the upload so the fallback message matches the target even if
            // parentExportMode changes while the upload runs.
            val isStockTools = parentExportMode == ExportMode.STOCK_TOOLS
            val result = when (parentExportMode) {
                ExportMode.SMB_DEFAULT -> model.exportToSmbIfNeeded(
                    exporter, settingsViewModel.smbConfig, deviceName, settingsViewModel.lengthExportStyle
                )
                ExportMode.STOCK_TOOLS -> model.exportToStockToolsIfNeeded(
                    settingsViewModel.stockToolsConfig, buildStockToolsUploadContext(context, deviceName)
                )
                else -> null // No network target: use the local picker below
            }
            // A null result means no network export was attempted, so the user still needs a local
            // copy.
            if (result == null) {
                if (alsoComplete) launchLocalExportAndCompletePicker()
                else launchLocalExportPicker()
            } else {
                // A success message from the model wins; otherwise a generic one is chosen by
                // target. Completing and navigating back happen only on success.
                result.fold(
                    onSuccess = { message ->
                        android.widget.Toast.makeText(
                            context, message ?: if (isStockTools) "Uploaded successfully" else "Exported successfully",
                            android.widget.Toast.LENGTH_SHORT
                        ).show()
                        if (alsoComplete) { model.onCompleteTally(); onNavigateBack() }
                    },
                    onFailure = { error ->
                        showErrorDialog = error.message ?: if (isStockTools) "Upload failed" else "Export failed"
                    }
                )
            }
        }
    }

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
                    IconButton(
                        onClick = { performNetworkOrLocalExport(alsoComplete = false) },
                        enabled = !isCompleted
                    ) {
                        // ExcelIcon is not imported here, so it resolves from this package.
                        Icon(ExcelIcon, contentDescription = "Export to Excel")
                    }
                    IconButton(
                        onClick = { performNetworkOrLocalExport(alsoComplete = true) },
                        enabled = !isCompleted
                    ) {
                        Icon(Icons.Default.CheckCircle, contentDescription = "Complete and Export")
                    }

                    IconButton(
                        onClick = { showEditDialog = true },
                        enabled = !isCompleted
                    ) {
                        Icon(Icons.Default.Edit, contentDescription = "Edit stocktake")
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
            // The card is given the total length rather than an item count.
            StocktakeDetailsCard(
                stocktake = uiState.stocktake,
                totalCount = uiState.totalLength
            )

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
                IconButton(onClick = { showTable = !showTable }) {
                    Icon(
                        imageVector = if (showTable) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                        contentDescription = if (showTable) "Hide table" else "Show table"
                    )
                }
            }

            // Only hides the table; the tallies stay in uiState.
            if (showTable) {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp)
                ) {
                    // onEdit sets editingTally, but nothing in this screen shows a dialog for it.
                    // Tapping a count opens the count dialog instead.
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
        // Field edits go straight to the model. onUpdateStocktake is called only on save;
        // dismissing just closes the dialog.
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
                            // Sets the count for this length to an absolute value instead of
                            // adding to it. Zero is allowed. Negative or non-numeric input keeps
                            // Save disabled, and the click is checked again here.
                            model.onSetCount(tally.length, countValue)
                            showCountEditDialog = null
                            // Clearing the text stops the next dialog from opening with the
                            // previous value.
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
                    // Cancel and dismiss both clear the typed value, so the next dialog opens
                    // empty.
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
                    // Dismissing only clears the message; the failed export or upload is not
                    // retried.
                    Text("OK")
                }
            },
            title = { Text("Error") },
            text = { Text(error) }
        )
    }
}
