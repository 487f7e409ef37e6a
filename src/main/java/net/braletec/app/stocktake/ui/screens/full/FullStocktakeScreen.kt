/*
 * Builds the Compose screen for one parent stocktake and its child tallies, reading every value
 * from the FullStocktakeViewModel uiState flow and sending user actions back to that view model.
 * The main composable keeps dialog visibility in local remembered state and derives the filtered
 * child list, the selection counts and export eligibility from uiState on each recomposition. It
 * lays out a LazyColumn of parent details, header, optional filter panel, optional select bar and
 * one card per child. Dialogs for delete, add, edit, group export, PLU export, progress and errors
 * sit outside the list and appear when their local flag or uiState field is set. The header,
 * filter panel, card, summary and icon helpers take plain values and callbacks, so the only state
 * they hold is the filter panel's scroll position.
 */
package net.braletec.app.stocktake.ui.screens.full

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.Numbers
import androidx.compose.material.icons.filled.Straight
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.format.DateTimeFormatter
import net.braletec.app.stocktake.data.database.entities.ExportMode
import net.braletec.app.stocktake.data.database.entities.Stocktake
import net.braletec.app.stocktake.data.database.entities.TallyType
import net.braletec.app.stocktake.ui.components.StocktakeEditDialog
import net.braletec.app.stocktake.ui.screens.main.StocktakeWithTotals
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel

/**
 * Full Stocktake screen
 *
 * Displays parent stocktake with:
 * - View mode: parent info + flat list of all child stocktakes (Card rows)
 * - Select mode (long-press): same list with checkboxes + multi-select export bar
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FullStocktakeScreen(
    viewModel: FullStocktakeViewModel,
    onNavigateBack: () -> Unit,
    onNavigateToNewChildStocktake: (parentId: Long, tallyType: TallyType) -> Unit,
    onNavigateToViewStocktake: (stocktakeId: Long, tallyType: TallyType) -> Unit,
    settingsViewModel: SettingsViewModel
) {
    // The State holder itself is kept, not only the delegated value, because TallyTypeButtons and
    // FullStocktakeExportButtons receive uiStateRef and can read its current value whenever they
    // run instead of a value captured during this composition.
    val uiStateRef = viewModel.uiState.collectAsState()
    val uiState by uiStateRef

    // Dialog state
    val showNewChildStocktakeDialog = remember { mutableStateOf(false) }
    var showFilterOptions by remember { mutableStateOf(false) }
    // One field holds both the flag and the target: null hides the delete dialog, and a non-null
    // value is the child the dialog asks about and passes to onDeleteChildStocktake.
    val showDeleteChildDialog = remember { mutableStateOf<Stocktake?>(null) }
    var showEditDialog by remember { mutableStateOf(false) }
    val showExportDialog = remember { mutableStateOf(false) }
    val showSelectedPluExportDialog = remember { mutableStateOf(false) }
    // Survives across openings of the PLU export dialog; inside this function it is only written
    // by the text field's onValueChange, and it is also passed to the export button objects.
    val selectedPluInput = remember { mutableStateOf("") }

    // Used to show the success toast and passed on to both export button objects.
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    // Group Export: Show Toast when success message is set
    LaunchedEffect(uiState.successMessage) {
        // The effect is keyed on the message, so it restarts only when the value changes; clearing
        // it back to null lets the same text, if set again later, change the key and show a second
        // toast, which would not happen if the old message stayed in place.
        uiState.successMessage?.let { msg ->
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            viewModel.clearExportSuccessMessage()
        }
    }

    // Both SMB_DEFAULT and STOCK_TOOLS enable the group export button and the per-card export
    // status, while any other mode, or a parent that has not loaded yet, leaves canExportAll
    // false; Stock Tools alone also changes the export dialog text and the progress dialog title.
    val isStockTools = uiState.stocktake?.exportMode == ExportMode.STOCK_TOOLS
    // Export mode controls button visibility for SMB and Stock Tools.
    val canExportAll = uiState.stocktake?.exportMode == ExportMode.SMB_DEFAULT || isStockTools
    // This counts children never exported plus those flagged for re-export. The "Non-exported /
    // changed tallies (N)" label uses it, and it is taken from the full child list, not the filtered one, so filters
    // never change the number.
    val needsExportCount = uiState.childStocktakesWithTotals.count { it.stocktake.exportedDateTime == null || it.stocktake.needsReExport }

    // Apply search, no-PLU toggle, and export-status filters to the child list.
    val filteredChildStocktakes = remember(uiState.childStocktakesWithTotals, uiState.filterQuery, uiState.showOnlyNoPlu, uiState.exportFilter) {
        // The remember keys are the full child list and the three filter fields, so the cached
        // list is recomputed only when one of them changes; any other input the view model might
        // use for filtering would not refresh it until one of these keys moves.
        viewModel.getFilteredChildStocktakes()
    }
    // NOT_EXPORTED_ONLY counts as the resting export filter, so only a different choice makes
    // filters active; for example, a blank query with the ALL chip selected still counts as active
    // because ALL differs from that resting value.
    val hasActiveChildFilters = uiState.filterQuery.isNotBlank() || uiState.showOnlyNoPlu || uiState.exportFilter != ChildExportFilter.NOT_EXPORTED_ONLY
    // selectedCount covers every selected id, including children the filters hide, while
    // visibleSelectedCount counts only those in the filtered list; with 5 selected and 2 of them
    // matching the search, the title reads "2 / 5 selected".
    val selectedCount = uiState.selectedChildIds.size
    val visibleSelectedCount = filteredChildStocktakes.count { it.stocktake.id in uiState.selectedChildIds }

    // Enabled only in select mode, so the system back gesture first leaves select mode and, once
    // that is done, falls through to normal back navigation.
    BackHandler(enabled = uiState.isSelectTallyMode) {
        viewModel.exitSelectTallyMode()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    when {
                        // With active filters, show how many of the selected items are visible.
                        uiState.isSelectTallyMode && hasActiveChildFilters -> {
                            Text("$visibleSelectedCount / $selectedCount selected")
                        }
                        uiState.isSelectTallyMode -> {
                            // Without active filters every selected child is visible, so only the
                            // total is shown.
                            Text("$selectedCount selected")
                        }
                        else -> {
                            // Before the parent loads, the name falls back to an empty string and
                            // only the prefix shows.
                            Text("Full Stocktake — ${uiState.stocktake?.name ?: ""}")
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = {
                        if (uiState.isSelectTallyMode) {
                            // The on-screen back arrow mirrors the BackHandler: in select mode it
                            // exits select mode instead of leaving the screen.
                            viewModel.exitSelectTallyMode()
                        } else {
                            onNavigateBack()
                        }
                    }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                },
                actions = {
                    if (canExportAll) {
                        // Group export button shown for SMB and Stock Tools export modes
                        IconButton(
                            onClick = { showExportDialog.value = true },
                            enabled = !uiState.isExporting
                        ) {
                            // Disabled while uiState.isExporting is true, so the export dialog
                            // cannot be reopened while the progress dialog is up.
                            Icon(Icons.Default.Upload, "Export")
                        }
                    }

                    IconButton(onClick = { showEditDialog = true }) {
                        // The edit action for the parent stays available in both view and select
                        // mode.
                        Icon(Icons.Default.Edit, "Edit")
                    }
                }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Section 1: Parent Stocktake Details - shown once the parent is loaded
            val parentStocktake = uiState.stocktake
            // Until uiState.stocktake is set no parent item is added, and if the filtered list is
            // also empty the empty-list item below shows "Loading..." instead.
            if (parentStocktake != null) {
                // Fixed string keys keep these single items apart from the child rows, which are
                // keyed by stocktake id, so the LazyColumn can keep item state and scroll position
                // as sections appear and disappear.
                item(key = "parent-details") {
                    // The call inside with is the same as invoking
                    // FullStocktakeDetailsItem(parentStocktake)() directly.
                    with(FullStocktakeDetailsItem(parentStocktake)) { invoke() }
                }
            }

            // Section 2: Child stocktakes header with search toggle and add button
            // Works in both view mode and select mode
            item(key = "child-header") {
                // Filtered size and full size go in separately so the header can show "N of M"
                // when filters hide rows.
                ChildStocktakeHeader(
                    // show filtered vs total in header counter
                    childCount = filteredChildStocktakes.size,
                    totalCount = uiState.childStocktakesWithTotals.size,
                    isSelectMode = uiState.isSelectTallyMode,
                    showFilterToggle = true,
                    filtersVisible = showFilterOptions,
                    filtersActive = hasActiveChildFilters,
                    onToggleFilters = { showFilterOptions = !showFilterOptions },
                    onAddNew = { showNewChildStocktakeDialog.value = true }
                )
            }

            // Filter panel - visibility toggled via showFilterOptions.
            if (showFilterOptions) {
                // Hiding the panel does not reset any filter in uiState, so filters stay in force
                // while it is closed; that is why the header takes filtersActive separately from
                // filtersVisible.
                item(key = "child-filters") {
                    ChildStocktakeFilterPanel(
                        filterQuery = uiState.filterQuery,
                        onFilterQueryChange = { viewModel.onFilterQueryChange(it) },
                        showOnlyNoPlu = uiState.showOnlyNoPlu,
                        onShowOnlyNoPluChange = { viewModel.onShowOnlyNoPluChange(it) },
                        exportFilter = uiState.exportFilter,
                        onExportFilterChange = { viewModel.onExportFilterChange(it) }
                    )
                }
            }

            // Select mode bar: shown only during multi-select
            if (uiState.isSelectTallyMode) {
                // FullStocktakeActionsItem receives the filtered list rather than the full child
                // list, together with the total selected count and the view model.
                item(key = "select-mode-bar") {
                    FullStocktakeActionsItem(
                        selectedCount = selectedCount,
                        filteredChildStocktakes = filteredChildStocktakes,
                        viewModel = viewModel
                    )
                }
            }

            // Child stocktakes list - flat Card rows
            if (filteredChildStocktakes.isEmpty()) {
                // Distinguish "no children yet" from "no children match filters".
                item(key = "child-empty") {
                    // Three cases: the parent not loaded yet shows "Loading...", a loaded parent
                    // with no children invites adding one, and children that are all filtered out
                    // get the no-match message.
                    Text(
                        text = if (uiState.stocktake != null) {
                            if (uiState.childStocktakesWithTotals.isEmpty()) {
                                "No child stocktakes yet. Tap + to add one."
                            } else {
                                "No child stocktakes match the current filters."
                            }
                        } else {
                            "Loading..."
                        },
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(16.dp)
                    )
                }
            } else {
                // Rows are keyed by stocktake id, so a row keeps its identity when filtering moves
                // it to another position; each row's navigate callback passes both the child id
                // and its tally type.
                items(
                    items = filteredChildStocktakes,
                    key = { it.stocktake.id }
                ) { childWithTotals ->
                    ChildStocktakeListCard(
                        childWithTotals = childWithTotals,
                        isSelected = childWithTotals.stocktake.id in uiState.selectedChildIds,
                        isSelectTallyMode = uiState.isSelectTallyMode,
                        canExportAll = canExportAll,
                        onToggleSelection = {
                            viewModel.toggleChildSelection(childWithTotals.stocktake.id)
                        },
                        onNavigate = {
                            onNavigateToViewStocktake(
                                childWithTotals.stocktake.id,
                                childWithTotals.stocktake.tallyType
                            )
                        },
                        onLongPress = ChildLongPress(viewModel, childWithTotals),
                        onDelete = ShowDeleteChildDialog(childWithTotals, showDeleteChildDialog)
                    )
                }
            }
        }

        // Error Dialog
        if (uiState.hasError) {
            // Shows while uiState.hasError is true; dismissing and the OK button both call
            // onDismissError, so the dialog closes once the view model clears that flag.
            AlertDialog(
                onDismissRequest = { viewModel.onDismissError() },
                title = { Text("Add Tally") },
                text = { Text("An error occurred. Please try again.") },
                confirmButton = {
                    TextButton(onClick = { viewModel.onDismissError() }) {
                        Text("OK")
                    }
                }
            )
        }

        // Delete Child Stocktake Dialog
        showDeleteChildDialog.value?.let { stocktake ->
            AlertDialog(
                onDismissRequest = { showDeleteChildDialog.value = null },
                title = { Text("Delete Stocktake?") },
                text = { Text("Delete \"${stocktake.name}\" and all its scans?") },
                confirmButton = {
                    TextButton(onClick = {
                        viewModel.onDeleteChildStocktake(stocktake)
                        showDeleteChildDialog.value = null
                    }) { Text("Delete") }
                },
                dismissButton = { DeleteChildCancelButton(showDeleteChildDialog) }
            )
        }

        // New Child Stocktake Dialog
        if (showNewChildStocktakeDialog.value) {
            // The dialog only offers the type choice: TallyTypeButtons gets the state holder, the
            // navigation callback and the dialog flag, and the confirm slot holds just the cancel
            // button.
            AlertDialog(
                onDismissRequest = { showNewChildStocktakeDialog.value = false },
                title = { Text("Add New Stocktake") },
                text = {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text("What type of stocktake would you like to add?")
                        TallyTypeButtons(uiStateRef, onNavigateToNewChildStocktake, showNewChildStocktakeDialog)
                    }
                },
                confirmButton = { NewChildStocktakeCancelButton(showNewChildStocktakeDialog) }
            )
        }

        // Edit Parent Stocktake Dialog
        if (showEditDialog) {
            // Field edits go to the view model through the handler objects; onSave calls
            // onUpdateStocktake and then hides the dialog, while onDismiss only hides it without
            // that call.
            StocktakeEditDialog(
                stocktake = uiState.stocktake,
                onDismiss = { showEditDialog = false },
                onNameChange = OnNameChangeReference(viewModel),
                onLocationChange = OnLocationChangeReference(viewModel),
                onStaffNamesChange = StaffNamesChangeHandler(viewModel),
                onPluChange = PluChangeHandler(viewModel),
                onCommentChange = CommentChangeHandler(viewModel),
                onSave = {
                    viewModel.onUpdateStocktake()
                    showEditDialog = false
                }
            )
        }

        // Export All Dialog
        if (showExportDialog.value) {
            val deviceName = settingsViewModel.getDeviceName()
            // The text depends on the export mode, and the confirm slot holds every export choice,
            // built by FullStocktakeExportButtons from the needs-export and selected counts, the
            // view model, context, device name and the dialog state holders for this dialog and
            // the PLU dialog.
            AlertDialog(
                onDismissRequest = { showExportDialog.value = false },
                title = { Text("Group Export") },
                text = {
                    if (isStockTools) {
                        Text("Export selected tallies via Stock Tools address discovery. STOCKAPP_EXPORT will be broadcast — discovered devices respond via TCP.")
                    } else {
                        Text(
                            "Select which tallies to export to your network folder:\n\n" +
                            "  \u2022 All: tallies that need export (includes re-exports)\n" +
                            "  \u2022 Selected: tallies you have selected\n" +
                            "  \u2022 Selected PLU: enter a PLU to export all matching tallies"
                        )
                    }
                },
                confirmButton = {
                    FullStocktakeExportButtons(
                        isStockTools, needsExportCount, selectedCount, viewModel, context, settingsViewModel,
                        deviceName, showExportDialog, uiStateRef, selectedPluInput, showSelectedPluExportDialog
                    ).Content()
                },
                dismissButton = { FullStocktakeDismissExportButton(showExportDialog).Content() }
            )
        }

        // Selected PLU Export Dialog
        if (showSelectedPluExportDialog.value) {
            // This dialog's condition does not depend on showExportDialog, so it reads the device
            // name again within its own block.
            val deviceName = settingsViewModel.getDeviceName()
            AlertDialog(
                onDismissRequest = { showSelectedPluExportDialog.value = false },
                title = { Text("Export Selected PLU") },
                text = {
                    // The aggregator reads a comma-separated list, so the input has no length cap.
                    OutlinedTextField(
                        value = selectedPluInput.value,
                        onValueChange = { selectedPluInput.value = it },
                        label = { Text("PLU") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        supportingText = { Text("Comma-separated; \"blank\" for tallies without PLU") }
                    )
                },
                confirmButton = {
                    SelectedPluExportButton(
                        viewModel, context, settingsViewModel, deviceName, showSelectedPluExportDialog, selectedPluInput
                    ).Content()
                },
                dismissButton = {
                    TextButton(onClick = { showSelectedPluExportDialog.value = false }) {
                        // Cancel only hides the dialog and leaves selectedPluInput as typed, so
                        // the next opening shows the same text.
                        Text("Cancel")
                    }
                }
            )
        }

        // Group Export Progress Dialog
        if (uiState.isExporting) {
            // Shown for as long as uiState.isExporting is true; tapping outside and Cancel both
            // call cancelExport, so this dialog has no way to close other than asking the view
            // model to stop.
            AlertDialog(
                onDismissRequest = { viewModel.cancelExport() },
                title = {
                    Text(if (isStockTools) "Discovering Devices" else "Exporting Tallies")
                },
                text = {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // No progress value is passed, so the bar is indeterminate; the running
                        // status comes from exportMessage instead.
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        Text(text = uiState.exportMessage)
                    }
                },
                confirmButton = {
                    TextButton(onClick = { viewModel.cancelExport() }) {
                        Text("Cancel")
                    }
                }
            )
        }

        // Group Export Error Dialog
        uiState.errorMessage?.let { errorMsg ->
            AlertDialog(
                onDismissRequest = { viewModel.clearExportError() },
                title = { Text("Export Error") },
                text = { Text(errorMsg) },
                confirmButton = {
                    TextButton(onClick = { viewModel.clearExportError() }) {
                        // This dialog shows only while errorMessage is non-null, so
                        // clearExportError is what hides it; it is separate from the hasError
                        // dialog above.
                        Text("OK")
                    }
                }
            )
        }
    }
}

/**
 * Header above the child list: the shown / total count, the filter toggle and, outside select
 * mode, the add button.
 */
@Composable
private fun ChildStocktakeHeader(
    childCount: Int,
    totalCount: Int,
    isSelectMode: Boolean,
    showFilterToggle: Boolean,
    filtersVisible: Boolean,
    filtersActive: Boolean,
    onToggleFilters: () -> Unit,
    onAddNew: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With 12 children and 4 passing the filters the title reads "Tallies (4 of 12)"; when
        // nothing is hidden it is just "Tallies (12)".
        Text(
            text = if (childCount == totalCount) "Tallies ($totalCount)" else "Tallies ($childCount of $totalCount)",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.weight(1f)
        )
        // The only caller shown passes true, so on this screen the filter toggle always appears.
        if (showFilterToggle) {
            IconButton(onClick = onToggleFilters) {
                // FullStocktakeFilterIcon is built from the active flag and the visibility wrapped
                // by rememberUpdatedState, then invoked at once inside the button.
                FullStocktakeFilterIcon(filtersActive, rememberUpdatedState(filtersVisible))()
            }
        }
        // The add button is hidden in select mode, so a new child cannot be started while tallies
        // are selected.
        if (!isSelectMode) {
            IconButton(onClick = onAddNew) {
                Icon(Icons.Default.Add, "Add")
            }
        }
    }
}

/**
 * Stateless filter controls: each shows a value supplied by the caller and reports changes only
 * through its callback, so the query, the no-PLU flag and the export filter live in the view
 * model.
 */
@Composable
private fun ChildStocktakeFilterPanel(
    filterQuery: String,
    onFilterQueryChange: (String) -> Unit,
    showOnlyNoPlu: Boolean,
    onShowOnlyNoPluChange: (Boolean) -> Unit,
    exportFilter: ChildExportFilter,
    onExportFilterChange: (ChildExportFilter) -> Unit,
    modifier: Modifier = Modifier
) {
    // Remembered so the chip row keeps its horizontal scroll offset across recompositions while
    // the panel stays shown.
    val scrollState = rememberScrollState()
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Every keystroke goes straight to onFilterQueryChange; the new query then changes a
        // remember key in the screen and the filtered list is recomputed.
        OutlinedTextField(
            value = filterQuery,
            onValueChange = onFilterQueryChange,
            label = { Text("Search name/location/PLU/notes") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )

        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = showOnlyNoPlu,
                onCheckedChange = onShowOnlyNoPluChange
            )
            Text("No PLU only", style = MaterialTheme.typography.bodyMedium)
        }

        Text("Export status", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)

        // Horizontal scrolling lets the chips run past the edge of a narrow screen instead of
        // wrapping.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(scrollState),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Exactly one chip is selected, the one equal to exportFilter; tapping the already
            // selected chip just sends the same value again.
            FilterChip(
                selected = exportFilter == ChildExportFilter.ALL,
                onClick = { onExportFilterChange(ChildExportFilter.ALL) },
                label = { Text("All") }
            )
            FilterChip(
                selected = exportFilter == ChildExportFilter.EXPORTED_ONLY,
                onClick = { onExportFilterChange(ChildExportFilter.EXPORTED_ONLY) },
                label = { Text("Exported") }
            )
            FilterChip(
                selected = exportFilter == ChildExportFilter.NOT_EXPORTED_ONLY,
                onClick = { onExportFilterChange(ChildExportFilter.NOT_EXPORTED_ONLY) },
                label = { Text("Not exported") }
            )
        }
    }
}

/**
 * Flat Card list row for a child Stocktake in the FullStocktake screen.
 *
 * Long-press activates select mode; the checkbox is only shown in select mode.
 * Shows a per-type summary (Count/Length/Pack/Scan) for the child.
 *
 * Tap navigates to the stocktake in view mode and toggles selection in select mode.
 */
@Composable
private fun ChildStocktakeListCard(
    childWithTotals: StocktakeWithTotals,
    isSelected: Boolean,
    isSelectTallyMode: Boolean,
    canExportAll: Boolean,
    onToggleSelection: () -> Unit,
    onNavigate: () -> Unit,
    onLongPress: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier
) {
    val stocktake = childWithTotals.stocktake
    // A tap toggles selection in select mode and navigates otherwise, while a long press always
    // goes to onLongPress whatever the mode.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = { if (isSelectTallyMode) onToggleSelection() else onNavigate() },
                onLongClick = onLongPress
            ),
        colors = CardDefaults.cardColors(
            containerColor = if (isSelected && isSelectTallyMode)
                MaterialTheme.colorScheme.primaryContainer
            else MaterialTheme.colorScheme.surfaceContainerLow
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // Header row: [Checkbox] [Icon] [Name] ... [Delete]
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (isSelectTallyMode) {
                        // The checkbox and the card tap both call onToggleSelection, so either one
                        // flips the same selection.
                        Checkbox(
                            checked = isSelected,
                            onCheckedChange = { onToggleSelection() }
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                    }
                    StocktakeTypeIcon(tallyType = stocktake.tallyType)
                    Spacer(modifier = Modifier.width(8.dp))
                    // Kept to one line with an ellipsis inside the weighted inner Row, which takes
                    // only the width left after the delete button.
                    Text(
                        text = stocktake.name,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // Delete is only offered outside select mode, so the header row holds either a
                // checkbox or a delete button, never both.
                if (!isSelectTallyMode) {
                    IconButton(onClick = onDelete) {
                        Icon(Icons.Default.Delete, "Delete")
                    }
                }
            }

            Spacer(modifier = Modifier.height(4.dp))

            // Data rows: left column = Location/PLU, right column = per-type summary.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Left: Location + PLU stacked
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    // Location prints whenever it is non-null, while the PLU below is also skipped
                    // when blank.
                    stocktake.location?.let { location ->
                        Text(
                            text = "Location: $location",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    stocktake.plu?.let { plu ->
                        if (plu.isNotBlank()) {
                            Text(
                                text = "PLU: $plu",
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
                // Right: per-type summary
                Text(
                    text = childTallySummaryLabel(childWithTotals),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // Start date
            Text(
                text = "Start date: ${stocktake.startDateTime.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))}",
                style = MaterialTheme.typography.bodySmall
            )

            // Export info
            if (canExportAll) {
                // Show export status
                if (stocktake.exportedDateTime != null) {
                    // This block only appears when canExportAll is true, i.e. for SMB_DEFAULT and
                    // Stock Tools parents; the export time uses the same pattern as the start
                    // date.
                    Text(
                        text = "Exported: ${stocktake.exportedDateTime.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary
                    )
                } else {
                    Text(
                        text = "Not exported",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error
                    )
                }

                // Checked separately from the exported line, so an exported child can show both
                // its export time and this warning; the needsExportCount used by the export dialog
                // counts such children as well.
                if (stocktake.needsReExport) {
                    Text(
                        text = "\u26a0 Needs re-export",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
        }
    }
}

/**
 * Per-type summary text for a child stocktake card.
 *
 * - COUNT: "Count (N)" - totalCount sum.
 * - LENGTH: "Length (Xm)" - totalLength sum.
 * - PACK: "Pack (N)" - packCount only, NOT pieces.
 * - SCAN: "Scan (N)" - totalCount sum.
 * - FULL: shows "Stocktake" as fallback (shouldn't appear as a child).
 */
private fun childTallySummaryLabel(item: StocktakeWithTotals): String = when (item.stocktake.tallyType) {
    // A null total shows as 0, so a count tally with no rows reads "Count (0)".
    TallyType.COUNT -> {
        // Sum of per-PLU counts.
        "Count (${item.totalCount ?: 0})"
    }
    TallyType.LENGTH -> {
        // %.1f rounds to one decimal place, so 12.345 becomes "Length (12.3m)" and a null total
        // gives "Length (0.0m)"; the decimal separator follows the default locale.
        val meters = item.totalLength ?: 0.0
        "Length (${"%.1f".format(meters)}m)"
    }
    TallyType.PACK -> {
        // Number of packs, not pieces.
        "Pack (${item.packCount})"
    }
    // Scan reads totalCount just like COUNT, with the same 0 fallback.
    TallyType.SCAN -> {
        "Scan (${item.totalCount ?: 0})"
    }
    TallyType.FULL -> "Stocktake"
}

/**
 * Tally-type icon for the child stocktake card.
 */
@Composable
private fun StocktakeTypeIcon(tallyType: TallyType) {
    // This when has one branch per TallyType and no else, so a new enum value will not compile
    // here until it is given an icon.
    val icon = when (tallyType) {
        TallyType.COUNT -> Icons.Default.Numbers
        TallyType.LENGTH -> Icons.Default.Straight
        TallyType.PACK -> Icons.Default.Inventory
        // Scan tally uses the Inventory icon as well.
        TallyType.SCAN -> Icons.Default.Inventory
        TallyType.FULL -> Icons.Default.Folder
    }
    // PACK and SCAN share the Inventory icon, so this description is what tells them apart for
    // accessibility services.
    val description = when (tallyType) {
        TallyType.COUNT -> "Count Tally"
        TallyType.LENGTH -> "Length Tally"
        TallyType.PACK -> "Pack Tally"
        TallyType.SCAN -> "Scan Tally"
        TallyType.FULL -> "Full Stocktake"
    }
    Icon(
        imageVector = icon,
        contentDescription = description,
        tint = MaterialTheme.colorScheme.primary
    )
}
