/*
 * Renders the home screen and its two confirmation dialogs. The stocktake list comes from the view
 * model's uiState, collected as Compose state. Three remembered local states drive the screen:
 * whether to hide incomplete stocktakes, whether the new-stocktake dialog is open, and which
 * stocktake is pending deletion. The list items and dialog buttons are built by helper functions
 * that receive these states, so opening and closing the dialogs works by writing to them. Each
 * card shows a total chosen by tally type in stocktakeTotalLabel.
 */
package net.braletec.app.stocktake.ui.screens.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.format.DateTimeFormatter
import net.braletec.app.stocktake.data.database.entities.Stocktake
import net.braletec.app.stocktake.data.database.entities.TallyType
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel
import net.braletec.app.stocktake.ui.theme.scaleForTabletMode

/**
 * Lists the top-level stocktakes, newest first. The filter shows only completed ones (those with
 * an end time); deleting asks for confirmation first.
 */
@Composable
fun MainScreen(
    viewModel: MainViewModel,
    settingsViewModel: SettingsViewModel,
    onNewStocktake: (TallyType) -> Unit,
    onStocktakeClick: (Long) -> Unit,
    onSettings: () -> Unit
) {
    // Recomposes whenever the view model emits a new uiState.
    val uiState by viewModel.uiState.collectAsState()
    // Text styles are scaled once here and passed down to every card and dialog.
    val scaledTypography = scaleForTabletMode(MaterialTheme.typography, settingsViewModel.isTabletModeEnabled())
    // Kept only in composition, so the filter resets to showing everything whenever the screen
    // leaves composition.
    val showOnlyCompleted = remember { mutableStateOf(false) }
    val showNewStocktakeDialog = remember { mutableStateOf(false) }
    // Holds the stocktake waiting for confirmation; any non-null value opens the delete dialog.
    val showDeleteDialog = remember { mutableStateOf<Stocktake?>(null) }

    // The filter only hides rows on screen. For example, of three stocktakes with one finished,
    // only that one stays.
    val stocktakes = if (showOnlyCompleted.value) {
        uiState.stocktakes.filter { it.stocktake.endDateTime != null }
    } else {
        uiState.stocktakes
    }

    // The top bar's actions get the filter state itself, and the floating button only opens the
    // type-picker dialog.
    Scaffold(
        topBar = {
            TopAppBar(
                title = MainScreenTitle(scaledTypography),
                actions = MainScreenTopBarActions(onSettings, showOnlyCompleted)
            )
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = { showNewStocktakeDialog.value = true },
                content = ComposableSingletonsMainScreen.addIcon
            )
        }
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(paddingValues),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Items are keyed by stocktake id, so Compose keeps each card's identity when the
            // filter or ordering changes the list.
            items(
                count = stocktakes.size,
                key = ItemKeyLookup({ (it as StocktakeWithTotals).stocktake.id }, stocktakes),
                contentType = ItemContentTypeLookup(NullContentType, stocktakes),
                itemContent = {
                    StocktakeItemsContent(stocktakes, scaledTypography, onStocktakeClick, showDeleteDialog)(this, it)
                }
            )
        }
    }

    // The type buttons and Cancel are handed the same flag that closes this dialog.
    if (showNewStocktakeDialog.value) {
        AlertDialog(
            onDismissRequest = { showNewStocktakeDialog.value = false },
            title = { NewStocktakeTitle(scaledTypography)() },
            text = MainScreenNewTallyButtons(onNewStocktake, showNewStocktakeDialog, scaledTypography),
            confirmButton = { NewStocktakeCancelButton(showNewStocktakeDialog, scaledTypography)() }
        )
    }

    // Dismissing or pressing Cancel clears the pending stocktake without deleting it. Only the
    // confirm button, which gets the view model, can delete.
    if (showDeleteDialog.value != null) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = null },
            title = { DeleteDialogTitle(scaledTypography)() },
            text = { DeleteDialogText(scaledTypography)() },
            confirmButton = { DeleteDialogConfirmButton(showDeleteDialog, viewModel, scaledTypography)() },
            dismissButton = {
                TextButton(
                    onClick = { showDeleteDialog.value = null },
                    content = CancelButtonLabel(scaledTypography)
                )
            }
        )
    }
}

/**
 * One stocktake card: name, type and per-type total, location, start time and completion.
 */
@Composable
fun StocktakeItem(
    stocktake: StocktakeWithTotals,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    scaledTypography: Typography
) {
    // The wrapper carries the precomputed totals; the entity gives the displayed fields.
    val item = stocktake.stocktake
    val formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(item.name, style = scaledTypography.titleMedium)
                Text(stocktakeTotalLabel(stocktake), style = scaledTypography.bodyMedium)
                // A blank location, such as spaces only, shows no line at all.
                item.location?.takeIf { it.isNotBlank() }?.let {
                    Text("Location: $it", style = scaledTypography.bodySmall)
                }
                Text("Started: ${item.startDateTime.format(formatter)}", style = scaledTypography.bodySmall)
                // The completion line appears only once an end time is set, coloured primary so
                // finished stocktakes stand out.
                item.endDateTime?.let {
                    Text(
                        "Completed: ${it.format(formatter)}",
                        style = scaledTypography.bodySmall,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }
            // The whole card is clickable too, so this button sits beside the text column rather
            // than inside it.
            IconButton(onClick = onDelete, content = ComposableSingletonsMainScreen.deleteIcon)
        }
    }
}

// A total not computed for the type shows as 0.
private fun stocktakeTotalLabel(item: StocktakeWithTotals): String = when (item.stocktake.tallyType) {
    // The when covers every TallyType with no else branch, so a new type will not compile until it
    // is given a label here.
    TallyType.COUNT -> "Count Tally - Total: ${item.totalCount ?: 0}"
    // A total length of 14.4 shows as "Length Tally - Total: 14.4m".
    TallyType.LENGTH -> "Length Tally - Total: ${"%.1f".format(item.totalLength ?: 0.0)}m"
    TallyType.PACK -> "Pack Tally - Packs: ${item.packCount}"
    // Scan tallies reuse totalCount for their scanned quantity.
    TallyType.SCAN -> "Scan Tally - Scanned: ${item.totalCount ?: 0}"
    // No total is shown for a full stocktake.
    TallyType.FULL -> "Full Stocktake"
}
