/*
 * Shows one quick pack tally as a screen: a header with totals, a list of pack cards, a button to
 * add packs, and dialogs for adding, editing, deleting, renaming and reporting errors. The data
 * and all edits go through QuickPackTallyViewModel, whose uiState flow drives what is shown, while
 * dialog visibility lives in MutableState holders that are handed to small helper composables and
 * top-bar actions. Export starts from the top bar and goes through performNetworkOrLocalExport,
 * which picks an SMB upload, a Stock Tools upload or a local save based on the parent stocktake's
 * ExportMode. Local saves open a document picker with a generated filename; the picker's result
 * callback writes the workbook through ExcelExporter.
 */
package net.braletec.app.stocktake.ui.screens.quick

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.braletec.app.stocktake.data.database.entities.ExportMode
import net.braletec.app.stocktake.data.database.entities.PackTally
import net.braletec.app.stocktake.ui.components.ExportDocumentContract
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel
import net.braletec.app.stocktake.util.ExcelExporter
import net.braletec.app.stocktake.util.HtmlPrintManager
import net.braletec.app.stocktake.util.HtmlPrinter

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuickPackTallyScreen(
    id: Long,
    onNavigateBack: () -> Unit,
    settingsViewModel: SettingsViewModel,
    model: QuickPackTallyViewModel = viewModel(
        factory = QuickPackTallyViewModelFactory(id)
    )
) {
    // The State holder itself is kept as well as the delegated value, so that helpers such as
    // launchLocalExportPicker can read uiState.value when they run rather than a value captured at
    // composition.
    val uiStateHolder = model.uiState.collectAsState()
    val uiState by uiStateHolder
    // Holds the pack waiting for delete confirmation, and null means no dialog. The holder is
    // passed to PackItemsContent and DeleteCancelButton so they can set or clear it without a
    // callback.
    val deleteDialogState = remember { mutableStateOf<PackTally?>(null) }
    var showDeleteDialog by deleteDialogState
    // Shared with QuickPackAddFab, which is given the holder so it can open the add dialog.
    val addPackDialogState = remember { mutableStateOf(false) }
    var showAddPackDialog by addPackDialogState
    // Shared with the top-bar actions, UpdateButton and EditCancelButton, which can all change
    // whether the rename dialog is shown.
    val editDialogState = remember { mutableStateOf(false) }
    var showEditDialog by editDialogState
    // This holds the message for export and upload failures. It is separate from
    // uiState.hasError, which is used for invalid counts.
    val errorDialogState = remember { mutableStateOf<String?>(null) }
    var showErrorDialog by errorDialogState

    // Check if tally is completed
    val isCompleted = uiState.stocktake?.endDateTime != null

    val context = LocalContext.current
    // Remembered so that a single exporter instance is kept across recompositions and used by both
    // launchers and the top-bar actions.
    val exporter = remember { ExcelExporter(context) }
    val printer = remember { HtmlPrinter(context) }
    val manager = remember { HtmlPrintManager(context) }
    val coroutineScope = rememberCoroutineScope()
    // Starts as null and is filled in by the LaunchedEffect below. The holder, not the value, goes
    // to the top-bar actions so an export reads the mode at tap time.
    val exportModeState = remember { mutableStateOf<ExportMode?>(null) }
    var parentExportMode by exportModeState

    // Resolve the parent's export mode whenever the stocktake changes
    LaunchedEffect(uiState.stocktake) {
        // The effect is keyed on the stocktake, so Compose cancels and restarts it whenever the
        // stocktake object changes, and a slower earlier lookup cannot overwrite a newer one.
        val parentId = uiState.stocktake?.parentStocktakeId
        if (parentId == null) {
            // Use null parentExportMode for standalone stocktakes
            parentExportMode = null
            // Leaving early keeps the suspending parent lookup from running at all for stocktakes
            // without a parent.
            return@LaunchedEffect
        }

        // Only fetch parent export mode for child stocktakes
        parentExportMode = model.getParentStocktake()?.exportMode
    }

    // Handle re-export toast
    LaunchedEffect(uiState.showReExportToast) {
        // Keyed on the flag, so the effect runs again when it flips. Clearing it through the model
        // afterwards means each request shows the toast once and a recomposition does not repeat
        // it.
        if (uiState.showReExportToast) {
            Toast.makeText(context, "Marked for re-export", Toast.LENGTH_SHORT).show()
            model.clearReExportToast()
        }
    }

    // Export launcher for regular file saves
    val exportLauncher = rememberLauncherForActivityResult(
        ExportDocumentContract(settingsViewModel)
    ) { uri ->
        uri?.let {
            // Refresh pack data before exporting to ensure we have latest state
            model.refreshPackData()
            // A null uri, when the user cancels the picker, skips everything. uiState is read
            // through the delegate here, so the stocktake and packs are whatever the holder
            // contains when the picker result arrives; with no stocktake nothing is written.
            uiState.stocktake?.let { st ->
                exporter.exportPackTally(st, uiState.packs, uri, settingsViewModel.getPackExportStyle(), settingsViewModel.getDeviceName()) {
                    // Update export tracking on successful file save
                    model.onExportSuccess()
                }
            }
        }
    }

    // Combined export and complete launcher
    val exportAndCompleteLauncher = rememberLauncherForActivityResult(
        ExportDocumentContract(settingsViewModel)
    ) { uri ->
        uri?.let {
            // Refresh pack data before exporting to ensure we have latest state
            model.refreshPackData()
            uiState.stocktake?.let { st ->
                try {
                    // onCompleteTally and onNavigateBack run as soon as exportPackTally returns.
                    // If the call throws, the catch below shows the message in the error dialog
                    // and the tally is neither completed nor left.
                    exporter.exportPackTally(st, uiState.packs, uri, settingsViewModel.getPackExportStyle(), settingsViewModel.getDeviceName()) {
                        // Update export tracking on successful file save
                        model.onExportSuccess()
                    }
                    model.onCompleteTally()
                    onNavigateBack()
                } catch (e: Exception) {
                    showErrorDialog = "Error exporting file: ${e.message ?: "Unknown error"}"
                }
            }
        }
    }

    // The top-bar actions get the state holders and both launchers so they can open the rename
    // dialog, start exports and show errors without any callbacks back into this function.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Quick Pack Tally") },
                navigationIcon = { QuickPackNavigationIcon(onNavigateBack)() },
                actions = {
                    with(QuickPackTopBarActions(isCompleted, exportModeState, model, coroutineScope, settingsViewModel,
                        exporter, context, onNavigateBack, uiStateHolder, exportAndCompleteLauncher, exportLauncher,
                        errorDialogState, editDialogState)) { invoke() }
                }
            )
        },
        floatingActionButton = { QuickPackAddFab(addPackDialogState)() }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // Header information
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
            ) {
                // The header reads the same uiState as the list, so its pack count and total
                // change as packs are added, edited or deleted.
                PackTallyScreenHeader(uiState)
            }

            // Scrollable content
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            ) {
                // Items are addressed by index. PackItemsContent returns a lambda that is called
                // with the LazyItemScope receiver and that index, and it gets the delete holder so
                // a card can open the confirmation dialog.
                items(uiState.packs.size) { PackItemsContent(uiState.packs, deleteDialogState, model)(this, it) }
            }
        }

        // Delete confirmation dialog
        showDeleteDialog?.let { pack ->
            AlertDialog(
                onDismissRequest = { showDeleteDialog = null },
                title = { Text("Delete Pack") },
                text = { Text("Are you sure you want to delete this pack?") },
                confirmButton = {
                    TextButton(
                        onClick = {
                            model.onDeletePack(pack)
                            showDeleteDialog = null
                        }
                    ) {
                        Text("Delete")
                    }
                },
                dismissButton = { DeleteCancelButton(deleteDialogState)() }
            )
        }

        // Add Dialog
        if (showAddPackDialog) {
            // Closing the add dialog only hides it locally. The form values live in
            // uiState.newPack, so they are still in the model when the dialog is reopened unless
            // the model resets them. On Add, the dialog is hidden in the same click right after
            // model.onAddPack() is called.
            AddPackDialog(
                newPack = uiState.newPack,
                onDismiss = { showAddPackDialog = false },
                onProductNameChange = { model.onProductNameChange(it) },
                onPackNameChange = { model.onPackNameChange(it) },
                onPluChange = { model.onPluChange(it) },
                onCommentChange = { model.onCommentChange(it) },
                onTotalCountChange = { model.onTotalCountChange(it) },
                onCountFocusChange = { model.onCountFocusChange(it) },
                onAddPack = {
                    model.onAddPack()
                    showAddPackDialog = false
                }
            )
        }

        // Edit Dialog
        if (uiState.editingPack != null) {
            // Unlike the add dialog, visibility here comes from uiState.editingPack, so the dialog
            // stays open until the model clears that field. Both dialogs edit the same newPack
            // form state.
            EditPackDialog(
                newPack = uiState.newPack,
                onDismiss = { model.onCancelEdit() },
                onProductNameChange = { model.onProductNameChange(it) },
                onPackNameChange = { model.onPackNameChange(it) },
                onPluChange = { model.onPluChange(it) },
                onCommentChange = { model.onCommentChange(it) },
                onTotalCountChange = { model.onTotalCountChange(it) },
                onCountFocusChange = { model.onCountFocusChange(it) },
                onUpdatePack = { model.onUpdatePack() }
            )
        }

        // Error dialog
        if (uiState.hasError) {
            // Shown for as long as uiState.hasError is true. Both dismissing and the button go
            // through the model, which owns the flag.
            AlertDialog(
                onDismissRequest = DismissErrorReference(model),
                title = { Text("Error") },
                text = { Text("Counts must be valid numbers or expressions (e.g., 2.5*3.1)") },
                confirmButton = { DismissErrorButton(model)() }
            )
        }

        // Edit name dialog
        if (showEditDialog) {
            // The rename form reads its values from uiStateHolder and writes through the model.
            // UpdateButton gets editDialogState so it can close the dialog after saving.
            AlertDialog(
                onDismissRequest = { showEditDialog = false },
                title = { Text("Edit Name") },
                text = { StocktakeFormContent(model, uiStateHolder)() },
                confirmButton = { UpdateButton(model, editDialogState)() },
                dismissButton = { EditCancelButton(editDialogState)() }
            )
        }

        // Error dialog
        showErrorDialog?.let { error ->
            AlertDialog(
                onDismissRequest = { showErrorDialog = null },
                title = { Text("Error") },
                text = { Text(error) },
                confirmButton = { ErrorDismissButton(errorDialogState)() }
            )
        }
    }
}

/**
 * Suggests a filename built from the stocktake name, the device name, the "PackTally" label and
 * the tally count, then opens the save picker. The file itself is written later in
 * exportLauncher's result callback. Without a loaded stocktake no picker opens.
 */
internal fun launchLocalExportPicker(
    viewModel: QuickPackTallyViewModel,
    uiState: State<QuickPackTallyUiState>,
    settingsViewModel: SettingsViewModel,
    exporter: ExcelExporter,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>
) {
    // The refresh is requested before the picker opens, and the export callback asks for it again
    // once a location is chosen.
    viewModel.refreshPackData()
    uiState.value.stocktake?.let { st ->
        val filename = exporter.generateFilename(st.name, settingsViewModel.getDeviceName(), "PackTally", st.tallyCount)
        exportLauncher.launch(filename)
    }
}

/**
 * Same as launchLocalExportPicker, except that the combined launcher's callback also completes the
 * tally and leaves the screen after writing.
 */
internal fun launchLocalExportAndCompletePicker(
    viewModel: QuickPackTallyViewModel,
    uiState: State<QuickPackTallyUiState>,
    settingsViewModel: SettingsViewModel,
    exporter: ExcelExporter,
    exportAndCompleteLauncher: ManagedActivityResultLauncher<String, Uri?>
) {
    viewModel.refreshPackData()
    uiState.value.stocktake?.let { st ->
        val filename = exporter.generateFilename(st.name, settingsViewModel.getDeviceName(), "PackTally", st.tallyCount)
        exportAndCompleteLauncher.launch(filename)
    }
}

// Orchestrates export based on parent's ExportMode (SMB/Stock Tools/Local).
internal fun performNetworkOrLocalExport(
    viewModel: QuickPackTallyViewModel,
    coroutineScope: CoroutineScope,
    settingsViewModel: SettingsViewModel,
    exporter: ExcelExporter,
    context: Context,
    onNavigateBack: () -> Unit,
    exportMode: State<ExportMode?>,
    uiState: State<QuickPackTallyUiState>,
    exportAndCompleteLauncher: ManagedActivityResultLauncher<String, Uri?>,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    showErrorDialog: MutableState<String?>,
    exportAndComplete: Boolean
) {
    // Called before the coroutine starts, so the refresh request goes out before any network
    // export work begins.
    viewModel.refreshPackData()
    coroutineScope.launch {
        // Read once and shared by whichever branch runs: it goes into the SMB export, the Stock
        // Tools upload context and, through the local pickers, into the filename.
        val deviceName: String = settingsViewModel.getDeviceName()

        // exportMode stays null until the screen's LaunchedEffect resolves it. A tap before
        // that, or on a standalone stocktake, takes the local branch.
        when (exportMode.value) {
            // A null result from exportToSmbIfNeeded falls back to the local save picker, keeping
            // the same export-only or export-and-complete choice. Any returned Result is reported
            // instead: a toast on success, or the error dialog on failure.
            ExportMode.SMB_DEFAULT -> {
                val packExportStyle = settingsViewModel.getPackExportStyle()
                val result = viewModel.exportToSmbIfNeeded(
                    exporter,
                    settingsViewModel.getSmbConfig(),
                    deviceName,
                    packExportStyle
                )
                if (result == null) {
                    if (exportAndComplete) launchLocalExportAndCompletePicker(viewModel, uiState, settingsViewModel, exporter, exportAndCompleteLauncher)
                    else launchLocalExportPicker(viewModel, uiState, settingsViewModel, exporter, exportLauncher)
                } else {
                    result.onSuccess { message ->
                        Toast.makeText(context, message ?: "Exported successfully", Toast.LENGTH_SHORT).show()
                        // Completing and leaving happen only in the success path, so a failed SMB
                        // export leaves the tally open with the error dialog showing.
                        if (exportAndComplete) { viewModel.onCompleteTally(); onNavigateBack() }
                    }.onFailure { e ->
                        showErrorDialog.value = e.message ?: "Export failed"
                    }
                }
            }

            // Works like the SMB branch: the Stock Tools config and an upload context built from
            // the context and device name go to the model, and a null result falls back to the
            // local picker.
            ExportMode.STOCK_TOOLS -> {
                val config = settingsViewModel.getStockToolsConfig()
                val ctx = buildStockToolsUploadContext(context, deviceName)
                val result = viewModel.exportToStockToolsIfNeeded(config, ctx)
                if (result == null) {
                    if (exportAndComplete) {
                        launchLocalExportAndCompletePicker(viewModel, uiState, settingsViewModel, exporter, exportAndCompleteLauncher)
                    } else {
                        launchLocalExportPicker(viewModel, uiState, settingsViewModel, exporter, exportLauncher)
                    }
                } else {
                    result.onSuccess { message ->
                        Toast.makeText(context, message ?: "Uploaded successfully", Toast.LENGTH_SHORT).show()
                        // Completion happens only after a successful upload. When exportAndComplete
                        // is false, the screen stays open after the toast.
                        if (exportAndComplete) {
                            viewModel.onCompleteTally()
                            onNavigateBack()
                        }
                    }.onFailure { e ->
                        showErrorDialog.value = e.message ?: "Upload failed"
                    }
                }
            }

            else -> {
                // This branch covers every mode other than the two above, including null, so
                // standalone stocktakes always get the local save picker.
                if (exportAndComplete) {
                    launchLocalExportAndCompletePicker(viewModel, uiState, settingsViewModel, exporter, exportAndCompleteLauncher)
                } else {
                    launchLocalExportPicker(viewModel, uiState, settingsViewModel, exporter, exportLauncher)
                }
            }
        }
    }
}

@Composable
private fun PackTallyScreenHeader(uiState: QuickPackTallyUiState) {
    // The total sums totalCount over all packs and formats it to one decimal in the default
    // locale. For example, counts 2.5 and 1.25 give 3.75, shown as "3.8", and an empty list shows
    // "Packs: 0  Total: 0.0".
    Column(modifier = Modifier.padding(16.dp)) {
        // An empty title is shown while the stocktake has not loaded.
        Text(uiState.stocktake?.name ?: "", style = MaterialTheme.typography.titleLarge)
        Text("Packs: ${uiState.packs.size}  Total: ${"%.1f".format(uiState.packs.sumOf { it.totalCount })}")
    }
}

/**
 * Draws one pack as a card: the product name and edit, copy and delete buttons on the first row,
 * pack name, PLU and count on the second, and the comment below when there is one. It holds no
 * state, and every action goes through the three callbacks.
 */
@Composable
internal fun PackItem(
    pack: PackTally,
    onDeleteClick: () -> Unit,
    onCopyClick: () -> Unit,
    onEditClick: () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the name whatever width the icon row leaves, and with one line
                // and an ellipsis a long name is cut off instead of pushing the buttons off the
                // card.
                Text(
                    text = pack.productName,
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleLarge
                )
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = onEditClick) {
                        Icon(Icons.Default.Edit, contentDescription = "Edit pack")
                    }
                    IconButton(onClick = onCopyClick) {
                        Icon(Icons.Default.ContentCopy, contentDescription = "Copy pack")
                    }
                    IconButton(onClick = onDeleteClick) {
                        Icon(Icons.Default.Delete, contentDescription = "Delete pack")
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Pack: ${pack.packName}",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Text(
                        text = "PLU: ${pack.plu}",
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                // Same one-decimal, default-locale format as the header total, so a count of 7.25
                // shows as "7.3".
                Text(
                    text = "%.1f".format(pack.totalCount),
                    style = MaterialTheme.typography.titleLarge
                )
            }
            // Both null and whitespace-only comments hide the spacer and the comment line.
            if (!pack.comment.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "Comment: ${pack.comment}",
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

/**
 * Holds no state of its own: every field shows a value from newPack and sends each keystroke back
 * through its callback, so the model decides what the fields contain.
 */
@Composable
private fun AddPackDialog(
    newPack: NewPackState,
    onDismiss: () -> Unit,
    onProductNameChange: (String) -> Unit,
    onPackNameChange: (String) -> Unit,
    onPluChange: (String) -> Unit,
    onCommentChange: (String) -> Unit,
    onTotalCountChange: (String) -> Unit,
    onCountFocusChange: (Boolean) -> Unit,
    onAddPack: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add Pack") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each text field writes straight to the model on every change, with no local
                // buffering.
                OutlinedTextField(
                    value = newPack.productName,
                    onValueChange = onProductNameChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Product Name") }
                )
                OutlinedTextField(
                    value = newPack.packName,
                    onValueChange = onPackNameChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Pack Name") }
                )
                OutlinedTextField(
                    value = newPack.plu,
                    onValueChange = onPluChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("PLU") }
                )
                // The count field turns red when its text is not empty and does not match digits
                // with an optional decimal point, optionally joined by "*". For example, "2.5*3.1"
                // and "4" pass, while "2+3" and "1.2.3" are flagged. An empty field is never
                // flagged.
                OutlinedTextField(
                    value = newPack.totalCount,
                    onValueChange = onTotalCountChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .onFocusChanged { focusState ->
                            onCountFocusChange(focusState.isFocused)
                        },
                    label = { Text("Count") },
                    isError = newPack.totalCount.isNotEmpty() && !newPack.totalCount.matches(Regex("^\\d*\\.?\\d*(\\*\\d*\\.?\\d*)*$")),
                    trailingIcon = if (!newPack.hasFocus && newPack.countResult != null) {
                        {
                            // The computed result appears only while the field is unfocused and
                            // the model has a countResult. Focus changes reach the model through
                            // onCountFocusChange, and it reports them back here as
                            // newPack.hasFocus.
                            Text(
                                text = "Result: ${newPack.countResult}",
                                color = MaterialTheme.colorScheme.primary
                            )
                        }
                    } else null
                )
                // Grows to at least three lines so that longer comments can be typed in place.
                OutlinedTextField(
                    value = newPack.comment,
                    onValueChange = onCommentChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Comment") },
                    minLines = 3
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onAddPack) { Text("Add") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        }
    )
}

/**
 * Has the same fields and validation as AddPackDialog and differs only in title and confirm
 * action. The caller wires dismissal to model.onCancelEdit(), since visibility depends on the
 * model's editingPack rather than on local state.
 */
@Composable
private fun EditPackDialog(
    newPack: NewPackState,
    onDismiss: () -> Unit,
    onProductNameChange: (String) -> Unit,
    onPackNameChange: (String) -> Unit,
    onPluChange: (String) -> Unit,
    onCommentChange: (String) -> Unit,
    onTotalCountChange: (String) -> Unit,
    onCountFocusChange: (Boolean) -> Unit,
    onUpdatePack: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Edit Pack") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                OutlinedTextField(
                    value = newPack.productName,
                    onValueChange = onProductNameChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Product Name") }
                )
                OutlinedTextField(
                    value = newPack.packName,
                    onValueChange = onPackNameChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Pack Name") }
                )
                OutlinedTextField(
                    value = newPack.plu,
                    onValueChange = onPluChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("PLU") }
                )
                // Uses the same count pattern as AddPackDialog, so a change to the accepted count
                // syntax has to be made in both dialogs to keep them in step.
                OutlinedTextField(
                    value = newPack.totalCount,
                    onValueChange = onTotalCountChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .onFocusChanged { focusState ->
                            onCountFocusChange(focusState.isFocused)
                        },
                    label = { Text("Count") },
                    isError = newPack.totalCount.isNotEmpty() && !newPack.totalCount.matches(Regex("^\\d*\\.?\\d*(\\*\\d*\\.?\\d*)*$")),
                    trailingIcon = if (!newPack.hasFocus && newPack.countResult != null) {
                        {
                            // Like the add dialog, the result is only shown once focus leaves the
                            // count field and a result exists.
                            Text(
                                text = "Result: ${newPack.countResult}",
                                color = MaterialTheme.colorScheme.primary
                            )
                        }
                    } else null
                )
                // Editing the comment here changes only the shared form state until onUpdatePack
                // is called.
                OutlinedTextField(
                    value = newPack.comment,
                    onValueChange = onCommentChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Comment") },
                    minLines = 3
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onUpdatePack) { Text("Update") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        }
    )
}
