/*
 * Builds the form for starting a new stocktake. It collects the view model's uiState flow and
 * sends every edit and choice back to the view model, so the form holds almost no state of its
 * own. Which fields appear depends on the selected tally type: the PLU field shows only for COUNT
 * and LENGTH, and the save-mode section only for FULL. For FULL, when Stock Tools export and a
 * fully configured Stock Tools backend are both selected, a picker of open remote sessions
 * replaces the Name field. Creation is started from the top bar actions, which get the scope, the
 * live state reference and the local error holder. Failures then show in a copyable error dialog,
 * and a dialog that cannot be dismissed stays up while isCreating is true.
 */
package net.braletec.app.stocktake.ui.screens.new_

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import net.braletec.app.stocktake.R
import net.braletec.app.stocktake.data.database.entities.ExportMode
import net.braletec.app.stocktake.data.database.entities.TallyType
import net.braletec.app.stocktake.data.stocktools.StockToolsSession
import net.braletec.app.stocktake.ui.screens.settings.NetworkExportBackend

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewStocktakeScreen(
    viewModel: NewStocktakeViewModel,
    onNavigateBack: () -> Unit,
    onNavigateToTally: (stocktakeId: Long, tallyType: TallyType) -> Unit,
) {
    // The State object is kept as well as its value, so helpers that run later inside coroutines
    // can read the current uiState instead of the snapshot captured when this composition ran.
    val uiStateRef = viewModel.uiState.collectAsState()
    // Reading through this delegate during composition subscribes the screen to the flow, so every
    // new uiState emission recomposes the form.
    val uiState by uiStateRef
    // Coroutines launched in this scope are cancelled when the screen leaves composition, which
    // also cancels any creation still running in it.
    val coroutineScope = rememberCoroutineScope()
    // This holder is separate from the view model's createError; null means there is no local
    // error to show.
    val showErrorDialog = remember { mutableStateOf<String?>(null) }

    // With Unit as the key this runs once each time the screen enters composition, so it logs the
    // tally type seen first; later changes are not logged.
    LaunchedEffect(Unit) {
        Log.d("StockTake", "NewStocktakeScreen composed with tally type: ${uiState.selectedTallyType}")
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("New Stocktake") },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(
                            painter = painterResource(id = R.drawable.ic_arrow_back),
                            contentDescription = "Back"
                        )
                    }
                },
                actions = {
                    NewStocktakeTopBarActions(coroutineScope, viewModel, uiStateRef, onNavigateToTally, showErrorDialog)
                }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Show tally type info
            uiState.selectedTallyType?.let { tallyType ->
                Text(
                    text = when (tallyType) {
                        // The when is an expression with no else branch, so it must cover every
                        // TallyType; adding a constant to the enum stops this from compiling until
                        // a label is added here.
                        TallyType.COUNT -> "Count Tally"
                        TallyType.LENGTH -> "Length Tally"
                        TallyType.PACK -> "Pack Tally"
                        TallyType.SCAN -> "Scan Tally"
                        TallyType.FULL -> "Full Stocktake"
                    },
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(bottom = 8.dp)
                )
            }

            // These flags are worked out again on each recomposition from the current uiState, so
            // the layout below always follows the latest state.
            val isFullStocktake = uiState.selectedTallyType == TallyType.FULL
            val isStockToolsNetwork =
                uiState.networkBackend == NetworkExportBackend.STOCK_TOOLS
            // All four conditions must hold for session mode. For example, FULL with STOCK_TOOLS
            // export and the STOCK_TOOLS backend, but an incomplete configuration, still shows the
            // plain Name field.
            val networkConfigured = uiState.isNetworkConfigComplete
            // Stock Tools network mode picks an open remote session in place of the Name field
            val stockToolsSessionMode = isFullStocktake &&
                uiState.exportMode == ExportMode.STOCK_TOOLS && isStockToolsNetwork && networkConfigured

            // Open Stock Tools sessions are loaded on entry and again when the save mode or
            // backend changes; networkConfigured is read from the composition that launched it.
            if (isFullStocktake) {
                // A change to either key cancels the running load and starts a new one. Because
                // the effect sits inside the FULL check, switching away from FULL removes it and
                // cancels any load in progress.
                LaunchedEffect(uiState.exportMode, uiState.networkBackend) {
                    loadOpenSessionsIfNeeded(networkConfigured, viewModel, uiStateRef)
                }
            }

            // In session mode the chosen remote session supplies the stocktake identity, so the
            // Name field is not shown at all.
            if (stockToolsSessionMode) {
                StockToolsSessionPicker(
                    uiState = uiState,
                    onReload = { viewModel.loadOpenSessions() },
                    onSelect = { viewModel.onServerSessionSelected(it) }
                )
            } else {
                OutlinedTextField(
                    value = uiState.name,
                    onValueChange = NameChangeHandler(viewModel),
                    label = NameLabel,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            // Location and staff names show for every tally type, including when no tally type is
            // selected.
            OutlinedTextField(
                value = uiState.location,
                onValueChange = LocationChangeHandler(viewModel),
                label = LocationLabel,
                modifier = Modifier.fillMaxWidth(),
            )

            OutlinedTextField(
                value = uiState.staffNames,
                onValueChange = StaffNamesChangeHandler(viewModel),
                label = StaffNamesLabel,
                modifier = Modifier.fillMaxWidth(),
            )

            // Only COUNT and LENGTH take a PLU. A null tally type matches neither check, so the
            // field stays hidden.
            if (uiState.selectedTallyType == TallyType.COUNT ||
                uiState.selectedTallyType == TallyType.LENGTH
            ) {
                OutlinedTextField(
                    value = uiState.plu,
                    onValueChange = PluChangeHandler(viewModel),
                    label = PluLabel,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            // minLines keeps at least three lines of height even when the comment is empty.
            OutlinedTextField(
                value = uiState.comment,
                onValueChange = CommentChangeHandler(viewModel),
                label = OptionalCommentLabel,
                modifier = Modifier.fillMaxWidth(),
                minLines = 3
            )

            // The save-mode choice applies only to FULL stocktakes. Other tally types never show
            // these radios, whatever exportMode holds.
            if (isFullStocktake) {
                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "Save Mode",
                        style = MaterialTheme.typography.titleMedium
                    )

                    // Normal Save Mode Option
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = uiState.exportMode == ExportMode.MANUAL,
                                onClick = { viewModel.onSelectNormalSaveMode() }
                            )
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The Row's selectable modifier and the RadioButton call the same handler,
                        // so tapping either the label or the button selects normal mode.
                        RadioButton(
                            selected = uiState.exportMode == ExportMode.MANUAL,
                            onClick = { viewModel.onSelectNormalSaveMode() }
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                text = "Normal Save Mode",
                                style = MaterialTheme.typography.bodyLarge
                            )
                            Text(
                                text = "Use file picker to choose export location",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }

                    // Network Save Mode Option
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = uiState.isNetworkModeSelected,
                                onClick = {
                                    if (networkConfigured) {
                                        // The guard repeats the enabled flag. networkConfigured is
                                        // this composition's value, while enabled reads
                                        // isNetworkConfigComplete again; both come from the same
                                        // uiState.
                                        viewModel.onSelectNetworkSaveMode()
                                    }
                                },
                                enabled = uiState.isNetworkConfigComplete
                            )
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // When the configuration is incomplete, enabled is false and taps are
                        // ignored, so the network mode cannot be picked until its settings are
                        // filled in.
                        RadioButton(
                            selected = uiState.isNetworkModeSelected,
                            onClick = {
                                if (networkConfigured) {
                                    viewModel.onSelectNetworkSaveMode()
                                }
                            },
                            enabled = uiState.isNetworkConfigComplete
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // The title depends only on the backend, so it names the Stock Tools
                            // upload even while that mode is disabled.
                            Text(
                                text = if (isStockToolsNetwork) {
                                    "Stock Tools Upload"
                                } else {
                                    "Network Save Mode"
                                },
                                style = MaterialTheme.typography.bodyLarge,
                                color = if (uiState.isNetworkConfigComplete)
                                    MaterialTheme.colorScheme.onSurface
                                else
                                    MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                            )
                            Text(
                                text = if (!uiState.isNetworkConfigComplete) {
                                    if (isStockToolsNetwork) {
                                        "Configure the Stock Tools API in Settings to enable"
                                    } else {
                                        "Configure SMB settings in Settings to enable"
                                    }
                                } else if (isStockToolsNetwork) {
                                    "Links to an open Stock Tools stocktake; creation fails if unreachable"
                                } else {
                                    "Creates a folder on the network share; creation fails if the share is unreachable"
                                },
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
            }
        }

        // Show error dialog
        val errorMessage = showErrorDialog.value ?: uiState.createError
        // A local error from a failed createStocktakeAndNavigate call takes precedence over
        // uiState.createError. Dismissing clears both, so the dialog does not reopen with the
        // other message.
        if (errorMessage != null) {
            // Dismissing clears the local holder and the view model's error together. If only one
            // were cleared, errorMessage would fall back to the other and the dialog would stay
            // open.
            AlertDialog(
                onDismissRequest = {
                    showErrorDialog.value = null
                    viewModel.clearCreateError()
                },
                title = { Text("Error") },
                text = {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The dialog always opens with this fixed heading, followed by the raw
                        // error text below it.
                        Text("Failed to create stocktake:")

                        // Show copyable error text
                        val clipboardManager =
                            androidx.compose.ui.platform.LocalClipboardManager.current
                        // The flag is remembered inside the dialog, so it resets to false each
                        // time the dialog leaves composition and opens again.
                        var showCopyConfirmation by remember { mutableStateOf(false) }

                        // The field is read-only and ignores edits. It is used so a long message
                        // can be selected and scrolled within at most eight lines.
                        OutlinedTextField(
                            value = errorMessage,
                            onValueChange = { },
                            readOnly = true,
                            maxLines = 8,
                            textStyle = MaterialTheme.typography.bodySmall.copy(
                                fontFamily = FontFamily.Monospace
                            ),
                            trailingIcon = {
                                Box {
                                    // The whole message is copied, including any part beyond the
                                    // eight visible lines.
                                    IconButton(
                                        onClick = {
                                            clipboardManager.setText(
                                                AnnotatedString(
                                                    errorMessage
                                                )
                                            )
                                            showCopyConfirmation = true
                                        }
                                    ) {
                                        Icon(
                                            painter = painterResource(id = R.drawable.ic_copy),
                                            contentDescription = "Copy error text",
                                            tint = MaterialTheme.colorScheme.onSurface
                                        )
                                    }

                                    // A dropdown anchored to the copy icon serves as a short
                                    // confirmation. It closes when the user taps outside it or
                                    // taps its only item.
                                    DropdownMenu(
                                        expanded = showCopyConfirmation,
                                        onDismissRequest = { showCopyConfirmation = false }
                                    ) {
                                        DropdownMenuItem(
                                            text = { Text("Text copied to clipboard") },
                                            onClick = {
                                                showCopyConfirmation = false
                                            }
                                        )
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                },
                confirmButton = { NewStocktakeErrorDismissButton(viewModel, showErrorDialog) }
            )
        }

        // Show creating progress
        if (uiState.isCreating) {
            // The dismiss handler does nothing, so back presses and outside taps cannot close this
            // dialog; it goes away only when isCreating turns false. If an error is also set, both
            // dialogs are composed at once.
            AlertDialog(
                onDismissRequest = { /* Cannot dismiss while creating */ },
                title = { Text("Creating Stocktake") },
                text = { Text("Setting up stocktake database...") },
                confirmButton = { /* No confirm button while creating */ }
            )
        }
    }
}

/**
 * Shows the open Stock Tools sessions carried in uiState and reports user actions only through
 * onReload and onSelect. Its one piece of local state is whether the menu is expanded; the list,
 * loading flag, selection and load error all come from the caller's uiState.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StockToolsSessionPicker(
    uiState: NewStocktakeUiState,
    onReload: () -> Unit,
    onSelect: (StockToolsSession) -> Unit,
) {
    // Expansion is kept across recompositions but is lost when the picker leaves composition, for
    // example when the save mode changes.
    var expanded by remember { mutableStateOf(false) }

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Stock Tools stocktake",
                style = MaterialTheme.typography.titleSmall
            )
            // Reload is disabled while a load is running, so another load cannot be requested from
            // here until the current one finishes.
            TextButton(
                onClick = onReload,
                enabled = !uiState.isLoadingSessions
            ) {
                Text("Reload")
            }
        }

        // While sessions load, the dropdown is replaced entirely by a spinner, so the current
        // selection is hidden until loading ends.
        if (uiState.isLoadingSessions) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp
                )
                Text(
                    text = "Loading open stocktakes\u2026",
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        } else {
            // Only open the menu when there is something to pick
            ExposedDropdownMenuBox(
                expanded = expanded,
                onExpandedChange = {
                    expanded = it && uiState.stockToolsSessions.isNotEmpty()
                }
            ) {
                // With no session selected the value is empty, which lets the placeholder show.
                // menuAnchor ties the menu's position and width to this field.
                OutlinedTextField(
                    value = uiState.selectedServerSession?.name ?: "",
                    onValueChange = { },
                    readOnly = true,
                    label = { Text("Stocktake") },
                    placeholder = { Text("Select an open stocktake") },
                    trailingIcon = {
                        ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .menuAnchor()
                )

                // The menu lists one item per session, in the order the sessions appear in
                // stockToolsSessions.
                ExposedDropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false }
                ) {
                    // Each item hands its session to onSelect before closing the menu; the shown
                    // name updates only once the view model stores the selection in uiState.
                    uiState.stockToolsSessions.forEach { session ->
                        DropdownMenuItem(
                            text = { Text(session.name) },
                            onClick = {
                                onSelect(session)
                                expanded = false
                            }
                        )
                    }
                }
            }
        }

        // The load error is drawn under the spinner or dropdown whatever the loading state, so a
        // stale message can show while a new load runs.
        uiState.sessionLoadError?.let { error ->
            Text(
                text = error,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
