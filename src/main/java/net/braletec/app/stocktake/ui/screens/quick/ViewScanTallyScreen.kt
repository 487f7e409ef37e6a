/*
 * Shows one scan tally with its stocktake details, item totals and scanned rows, and handles
 * editing and exporting it. The ViewModel's uiState is kept as a State object and handed to the
 * helper functions and result callbacks, so each reads the current value when it runs. Export goes
 * through performNetworkOrLocalExport, which picks a route from the parent stocktake's export
 * mode: SMB, StockTools, or the local file picker. The local picker helpers launch a
 * create-document request, and the matching launcher's result callback writes the file. Each
 * export path asks the ViewModel to refresh the tally data before it reads stocktake or tally
 * values.
 */
package net.braletec.app.stocktake.ui.screens.quick

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.braletec.app.stocktake.data.database.entities.ExportMode
import net.braletec.app.stocktake.data.database.entities.ScanTally
import net.braletec.app.stocktake.ui.components.ExportDocumentContract
import net.braletec.app.stocktake.ui.components.StocktakeDetailsCard
import net.braletec.app.stocktake.ui.components.StocktakeEditDialog
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel
import net.braletec.app.stocktake.util.ExcelExporter
import net.braletec.app.stocktake.util.HtmlPrintManager
import net.braletec.app.stocktake.util.HtmlPrinter

/**
 * Screen for viewing a scan tally: its stocktake details, the scanned items,
 * editing quantities and the stocktake, and exporting the tally.
 *
 * @param stocktakeId The tally ID to manage scans for
 * @param onNavigateBack Callback to navigate back to the tallies list
 * @param onNavigateToScan Callback to navigate to the unified scan screen
 * @param settingsViewModel ViewModel for the device name and export configuration
 * @param model The ViewModel managing scan tally state and operations
 */
@Composable
fun ViewScanTallyScreen(
    stocktakeId: Long,
    onNavigateBack: () -> Unit,
    onNavigateToScan: () -> Unit,
    settingsViewModel: SettingsViewModel,
    model: QuickScanTallyViewModel = viewModel(factory = QuickScanTallyViewModelFactory(stocktakeId)),
) {
    // The State holder itself is kept, not only its value, because the top bar, the column content
    // and the uri callback are built from it and must read uiState.value when they run rather than
    // a snapshot taken during composition.
    val uiStateDelegate = model.uiState.collectAsState()
    val uiState by uiStateDelegate

    // Dialog states
    val showEditDialog = remember { mutableStateOf(false) }
    // One state serves as both flag and target: null keeps the count dialog closed, and a
    // ScanTally means the dialog is open for that row.
    val showCountEditDialog = remember { mutableStateOf<ScanTally?>(null) }
    // Holds the text typed into the count field; the dismiss and cancel paths reset it to "" so
    // the next dialog starts empty.
    val newCount = remember { mutableStateOf("") }
    // Null hides the error dialog and any string shows it with that text; export failures in
    // performNetworkOrLocalExport and the export-and-complete callback write to it.
    val showErrorDialog = remember { mutableStateOf<String?>(null) }
    // Stays null while no parent is linked or not yet loaded, and performNetworkOrLocalExport
    // sends null to the local file picker.
    val parentExportMode = remember { mutableStateOf<ExportMode?>(null) }

    // Check if stocktake has been ended
    val isEnded = uiState.stocktake?.endDateTime != null

    // Excel exporter and print helpers
    val context = LocalContext.current
    // remember keeps a single exporter and printer for this context across recompositions instead
    // of building new ones on every frame.
    val exporter = remember { ExcelExporter(context) }
    val printer = remember { HtmlPrinter(context) }
    val htmlPrintManager = remember { HtmlPrintManager(context) }
    // Coroutines started from this scope are cancelled when the screen leaves composition, so an
    // export still running at that moment stops with it.
    val coroutineScope = rememberCoroutineScope()

    // Fetch parent export mode to route the main export through the parent's destination
    LaunchedEffect(uiState.stocktake) {
        // The effect reruns whenever the stocktake object changes, and only queries the parent
        // when parentStocktakeId is set; otherwise it writes null and clears any mode left from
        // earlier.
        val parentStocktake = if (uiState.stocktake?.parentStocktakeId != null) {
            model.getParentStocktake()
        } else null
        parentExportMode.value = parentStocktake?.exportMode
    }

    // Export launcher
    val exportLauncher = rememberLauncherForActivityResult(
        contract = ExportDocumentContract(settingsViewModel)
    ) { uri: Uri? ->
        uri?.let {
            // A null uri (picker cancelled) skips this block, so nothing is written and
            // onExportSuccess is never called; a missing stocktake also skips the write.
            model.refreshTallyData()
            uiState.stocktake?.let { stocktake ->
                exporter.exportScanTally(
                    stocktake = stocktake,
                    scanTallies = uiState.scanTallies,
                    uri = it,
                    deviceName = settingsViewModel.getDeviceName()
                ) { model.onExportSuccess() }
            }
        }
    }

    // Export and complete launcher
    val exportAndCompleteLauncher = rememberLauncherForActivityResult(
        contract = ExportDocumentContract(settingsViewModel),
        onResult = ViewScanTallyScreenUriCallback(model, uiStateDelegate, settingsViewModel, exporter, onNavigateBack, showErrorDialog)
    )

    // Handle re-export toast
    LaunchedEffect(uiState.showReExportToast) {
        // The flag works as a one-shot event: the toast is shown once and then cleared through the
        // ViewModel, so it does not show again on the next run of this effect.
        if (uiState.showReExportToast) {
            android.widget.Toast.makeText(
                context,
                "Marked for re-export",
                android.widget.Toast.LENGTH_SHORT
            ).show()
            model.clearReExportToast()
        }
    }

    // Load data on start
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once when the screen first enters composition and not on
        // later recompositions.
        model.refreshTallyData()
    }

    // The top bar receives both launchers and the shared state holders so its export and complete
    // actions can start either route and report errors into the same dialog.
    Scaffold(
        topBar = ViewScanTallyTopBar(
            onNavigateBack, isEnded, parentExportMode, model, coroutineScope, settingsViewModel, exporter, context,
            uiStateDelegate, exportAndCompleteLauncher, exportLauncher, showErrorDialog, showEditDialog
        )
    ) { paddingValues ->
        Column(
            modifier = Modifier.fillMaxSize().padding(paddingValues).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The details card only appears once the stocktake has loaded; before that the column
            // starts with the totals card.
            uiState.stocktake?.let { stocktake ->
                StocktakeDetailsCard(stocktake = stocktake)
            }

            Card(
                modifier = Modifier.fillMaxWidth()
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("Total Unique Products: ${uiState.totalUniqueProducts}")
                    Text("Total Items Scanned: ${uiState.totalItemsScanned}")
                }
            }

            Button(
                onClick = onNavigateToScan,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Scan Item")
            }


            // With at least one scanned row the list card is shown; an empty list shows the
            // warning row instead.
            if (uiState.scanTallies.isNotEmpty()) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    content = scanTallyColumnContent(uiStateDelegate, showCountEditDialog, newCount)
                )
            } else {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Warning,
                            contentDescription = "No Scans",
                            tint = MaterialTheme.colorScheme.tertiary
                        )
                        Text(
                            text = "No items have been scanned yet",
                            style = MaterialTheme.typography.bodyLarge
                        )
                    }
                }
            }
        }

        // Edit Stocktake Dialog
        if (showEditDialog.value) {
            // The field handlers pass each edit to the model while the dialog is open;
            // onUpdateStocktake is called only by Save, and dismissing just closes the dialog.
            StocktakeEditDialog(
                stocktake = uiState.stocktake,
                onDismiss = { showEditDialog.value = false },
                onNameChange = nameChangeHandler(model),
                onLocationChange = locationChangeHandler(model),
                onStaffNamesChange = staffNamesChangeHandler(model),
                onPluChange = pluChangeHandler(model),
                onCommentChange = commentChangeHandler(model),
                onSave = {
                    model.onUpdateStocktake()
                    showEditDialog.value = false
                }
            )
        }

        // Edit Count Dialog for individual scan tally
        if (showCountEditDialog.value != null) {
            // Dismissing clears both the target row and the typed text, matching the cancel
            // button, so no stale input survives.
            AlertDialog(
                onDismissRequest = {
                    showCountEditDialog.value = null
                    newCount.value = ""
                },
                title = { countEditDialogTitle(showCountEditDialog) },
                text = { NewCountField(newCount) },
                confirmButton = { confirmCountButton(newCount, showCountEditDialog, model) },
                dismissButton = { cancelCountButton(showCountEditDialog, newCount) }
            )
        }

        // Error dialog
        showErrorDialog.value?.let { error ->
            AlertDialog(
                onDismissRequest = { showErrorDialog.value = null },
                title = { Text("Error") },
                text = { Text(error) },
                confirmButton = {
                    TextButton(onClick = { showErrorDialog.value = null }) {
                        Text("OK")
                    }
                }
            )
        }
    }
}

/**
 * Builds the file name from the stocktake name, device name, the "ScanTally" type and tallyCount,
 * then opens the create-document picker whose result writes the plain export. Nothing happens if
 * the stocktake has not loaded yet.
 */
internal fun launchLocalExportPicker(
    model: QuickScanTallyViewModel,
    uiState: State<QuickScanTallyUiState>,
    settingsViewModel: SettingsViewModel,
    exporter: ExcelExporter,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
) {
    model.refreshTallyData()
    uiState.value.stocktake?.let { stocktake ->
        val filename = exporter.generateFilename(
            stocktakeName = stocktake.name,
            deviceName = settingsViewModel.getDeviceName(),
            tallyType = "ScanTally",
            tallyCount = stocktake.tallyCount
        )
        exportLauncher.launch(filename)
    }
}

/**
 * Same file name as the plain export, but the result goes to the export-and-complete launcher,
 * whose callback handles the file and the completion step.
 */
internal fun launchLocalExportAndCompletePicker(
    model: QuickScanTallyViewModel,
    uiState: State<QuickScanTallyUiState>,
    settingsViewModel: SettingsViewModel,
    exporter: ExcelExporter,
    exportAndCompleteLauncher: ManagedActivityResultLauncher<String, Uri?>,
) {
    model.refreshTallyData()
    uiState.value.stocktake?.let { stocktake ->
        val filename = exporter.generateFilename(
            stocktakeName = stocktake.name,
            deviceName = settingsViewModel.getDeviceName(),
            tallyType = "ScanTally",
            tallyCount = stocktake.tallyCount
        )
        exportAndCompleteLauncher.launch(filename)
    }
}

/**
 * Routes export through the parent's configured destination (SMB or StockTools), or falls back
 * to the local SAF file picker when no parent is linked, the parent uses any other export mode,
 * or the network export returns no result. When [alsoComplete] is true (complete button) the
 * tally is completed after a successful network export. When false (export button) the tally
 * is not completed.
 */
internal fun performNetworkOrLocalExport(
    model: QuickScanTallyViewModel,
    scope: CoroutineScope,
    settingsViewModel: SettingsViewModel,
    exporter: ExcelExporter,
    context: android.content.Context,
    onNavigateBack: () -> Unit,
    parentExportMode: MutableState<ExportMode?>,
    uiState: State<QuickScanTallyUiState>,
    exportAndCompleteLauncher: ManagedActivityResultLauncher<String, Uri?>,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    showErrorDialog: MutableState<String?>,
    alsoComplete: Boolean,
) {
    // The refresh is requested before the coroutine starts, so the export reads tally data that
    // was asked for at press time.
    model.refreshTallyData()
    scope.launch {
        val deviceName = settingsViewModel.getDeviceName()
        val exportMode = parentExportMode.value
        // bytesResult is a Result from the network export, or null when the parent mode is neither
        // SMB_DEFAULT nor STOCK_TOOLS, including when no parent mode is known, or when the
        // ViewModel call returns null.
        val bytesResult = when (exportMode) {
            ExportMode.SMB_DEFAULT -> {
                model.exportToSmbIfNeeded(exporter, settingsViewModel.getSmbConfig(), deviceName)
            }
            ExportMode.STOCK_TOOLS -> {
                model.exportToStockToolsIfNeeded(
                    settingsViewModel.getStockToolsConfig(),
                    buildStockToolsUploadContext(context, deviceName)
                )
            }
            else -> null
        }
        when {
            // With no network result, alsoComplete picks the launcher, so the complete button
            // still ends in a completion after a local save.
            bytesResult == null -> {
                if (alsoComplete) {
                    launchLocalExportAndCompletePicker(model, uiState, settingsViewModel, exporter, exportAndCompleteLauncher)
                } else {
                    launchLocalExportPicker(model, uiState, settingsViewModel, exporter, exportLauncher)
                }
            }
            // The Result's message wins; without one the default depends on the mode, for example
            // STOCK_TOOLS with a null message shows "Uploaded successfully" and SMB_DEFAULT shows
            // "Exported successfully".
            bytesResult.isSuccess -> {
                val successMessage = bytesResult.getOrNull()
                android.widget.Toast.makeText(
                    context,
                    successMessage ?: if (exportMode == ExportMode.STOCK_TOOLS) "Uploaded successfully" else "Exported successfully",
                    android.widget.Toast.LENGTH_SHORT
                ).show()
                // Only the complete button finishes the tally and leaves the screen; after the
                // export button the screen stays open.
                if (alsoComplete) {
                    model.onCompleteTally()
                    onNavigateBack()
                }
            }
            else -> {
                // A failed Result shows its exception message in the error dialog, or "Upload
                // failed" for STOCK_TOOLS and "Export failed" otherwise when there is no message.
                showErrorDialog.value = bytesResult.exceptionOrNull()?.message
                    ?: if (exportMode == ExportMode.STOCK_TOOLS) "Upload failed" else "Export failed"
            }
        }
    }
}
