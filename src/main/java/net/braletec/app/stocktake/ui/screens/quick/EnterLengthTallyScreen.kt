package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.DeleteSweep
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.braletec.app.stocktake.ui.components.StocktakeEditDialog
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel
import net.braletec.app.stocktake.ui.theme.scaleForTabletMode
import net.braletec.app.stocktake.util.SoundManager

/**
 * Screen for entering length tallies for board lengths.
 * This is used to track the number of boards of each length.
 * Includes a log card at the top.
 *
 * @param stocktakeId The ID of the stocktake
 * @param onNavigateBack Callback when the user wants to go back
 * @param settingsViewModel ViewModel for settings
 * @param model The ViewModel for this screen, created with a factory to pass the stocktakeId
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun EnterLengthTallyScreen(
    stocktakeId: Long,
    onNavigateBack: () -> Unit,
    settingsViewModel: SettingsViewModel,
    model: QuickLengthTallyViewModel = viewModel(
        factory = QuickLengthTallyViewModelFactory(stocktakeId)
    )
) {
    val uiStateHolder = model.uiState.collectAsState()
    val uiState by uiStateHolder
    val settings by settingsViewModel.uiState.collectAsState()
    var showEditDialog by remember { mutableStateOf(false) }
    var isExtendedView by remember { mutableStateOf(false) }

    // State for managing custom value dialog
    val customValueDialogState = remember { mutableStateOf<Double?>(null) }
    var showCustomValueDialog by customValueDialogState
    val customValueState = remember { mutableStateOf("") }
    var customValue by customValueState

    // State for managing error dialog
    val errorDialogState = remember { mutableStateOf<String?>(null) }
    var showErrorDialog by errorDialogState

    // LazyListState for auto-scrolling the log
    val logListState = rememberLazyListState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // FocusManager for managing keyboard focus
    val focusManager = LocalFocusManager.current
    // This is remembered so that the same requester stays attached to the dialog's text field
    // across recompositions.
    val focusRequester = remember { FocusRequester() }

    // This is remembered so the instance lookup runs once per composition of this screen rather
    // than on every recomposition.
    val soundManager = remember { SoundManager.getInstance(context) }

    // State for consecutive button presses
    val lastPressedLength = remember { mutableStateOf<Double?>(null) }
    val consecutiveCount = remember { mutableStateOf(0) }
    val resetJob = remember { mutableStateOf<Job?>(null) }

    // These settings are read directly on each recomposition rather than collected as state.
    val isTabletMode = settingsViewModel.isTabletModeEnabled()
    val buttonSoundsEnabled = settingsViewModel.isButtonSoundsEnabled()

    // Play sound when a button is pressed if enabled in settings
    fun playButtonSound() {
        if (buttonSoundsEnabled) {
            soundManager.playClickSound()
        }
    }

    // Get typography directly from MaterialTheme
    val baseTypography = MaterialTheme.typography

    // Apply scaling to typography if in tablet mode
    val typography = scaleForTabletMode(baseTypography, isTabletMode)

    // Define sizes based on tablet mode
    val paddingSize = if (isTabletMode) 24.dp else 16.dp
    val spacerHeight = if (isTabletMode) 32.dp else 24.dp

    // List of lengths (0.5 to 6.1 with 0.1 steps)
    // Use the remember values to ensure the list is recomposed when isExtendedView changes
    val lengths = remember(isExtendedView) {
        if (isExtendedView) {
            // Extended view: 0.1 to 9.0
            (1..90).map { it / 10.0 }
        } else {
            // Normal view: 0.5 to 6.1
            (5..61).map { it / 10.0 }
        }
    }

    // Auto-scroll to the bottom when log entries are added
    // Use the size of the list as a key to trigger recomposition when items are added
    val logEntryCount = uiState.logEntries.size
    // The log size is the key, so the effect runs again only when the number of entries changes.
    // Replacing entries without changing the size does not scroll.
    LaunchedEffect(logEntryCount) {
        // This guard keeps index size - 1 from being -1 after the log is cleared.
        if (uiState.logEntries.isNotEmpty()) {
            // Scroll to the last item
            logListState.animateScrollToItem(uiState.logEntries.size - 1)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "",
                        style = typography.headlineMedium
                    )
                },
                navigationIcon = {
                    IconButton(onClick = {
                        if (buttonSoundsEnabled) {
                            soundManager.playClickSound()
                        }
                        onNavigateBack()
                    }) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back",
                            modifier = if (isTabletMode) Modifier.scale(1.5f) else Modifier
                        )
                    }
                }

            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Log card at the top
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // State for showing the clear confirmation dialog
                    var showClearConfirmation by remember { mutableStateOf(false) }

                    // Header with title and clear button
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "Log",
                            style = MaterialTheme.typography.titleMedium
                        )

                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Undo button - only enabled when there are undoable entries
                            IconButton(
                                onClick = {
                                    model.onUndo()
                                },
                                enabled = uiState.canUndo
                            ) {
                                Icon(
                                    imageVector = Icons.AutoMirrored.Filled.Undo,
                                    contentDescription = "Undo",
                                    tint = if (uiState.canUndo)
                                        MaterialTheme.colorScheme.onSurface
                                    else
                                        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                                )
                            }

                            // Clear log button
                            IconButton(onClick = {
                                showClearConfirmation = true
                            }) {
                                Icon(
                                    Icons.Default.DeleteSweep,
                                    contentDescription = "Clear Log"
                                )
                            }
                        }
                    }

                    // Show confirmation dialog when clear button is clicked
                    if (showClearConfirmation) {
                        AlertDialog(
                            onDismissRequest = { showClearConfirmation = false },
                            title = { Text("Clear Log") },
                            text = { Text("Are you sure you want to clear the log? This will not affect the tally counts.") },
                            confirmButton = {
                                Button(
                                    onClick = {
                                        model.onClearLog()
                                        showClearConfirmation = false
                                    }
                                ) {
                                    Text("Clear")
                                }
                            },
                            dismissButton = {
                                Button(
                                    onClick = {
                                        showClearConfirmation = false
                                    }
                                ) {
                                    Text("Cancel")
                                }
                            }
                        )
                    }

                    if (uiState.logEntries.isEmpty()) {
                        Text("No recent entries.")
                    } else {
                        LazyColumn(
                            modifier = Modifier.fillMaxWidth(),
                            state = logListState
                        ) {
                            items(uiState.logEntries) { log ->
                                Text(
                                    text = log,
                                    style = MaterialTheme.typography.bodySmall,
                                    modifier = Modifier.padding(vertical = 4.dp)
                                )
                            }
                        }
                    }

                    // Button to toggle between normal and extended length view
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Button(
                            onClick = {
                                isExtendedView = !isExtendedView
                            },
                            modifier = Modifier.padding(top = 8.dp)
                        ) {
                            Text(
                                text = if (isExtendedView) "Hide Extended Lengths" else "Show Extended Lengths",
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }
            }

            // Card with the length buttons
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .weight(1f)
            ) {

                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Card header
                    Text(
                        "Board Lengths (Live)",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )

                    // FlowRow with buttons
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Add all length buttons to the FlowRow using one-pass lengths list
                        lengths.forEach { length ->
                            val tally = uiState.tallies.find { it.length == length }
                            val count = tally?.count ?: 0

                            Button(
                                onClick = {
                                    // If count > 5, show dialog to enter a custom value
                                    if (count > 5) {
                                        playButtonSound()
                                        OpenCustomValueDialog(length, customValueDialogState, customValueState)
                                    } else {
                                        handleLengthButtonPress(scope, model, buttonSoundsEnabled, soundManager, resetJob, lastPressedLength, consecutiveCount, length)
                                    }
                                }
                            ) {
                                LengthTallyContent(length, tally)
                            }
                        }
                    }
                }
            }
        }

        // Show dialog when showEditDialog is true
        if (showEditDialog) {
            StocktakeEditDialog(
                stocktake = uiState.stocktake,
                onDismiss = { showEditDialog = false },
                onNameChange = model::onNameChange,
                onLocationChange = model::onLocationChange,
                onStaffNamesChange = model::onStaffNamesChange,
                onPluChange = model::onPluChange,
                onCommentChange = model::onCommentChange,
                onSave = {
                    playButtonSound()
                    model.onUpdateStocktake()
                    showEditDialog = false
                }
            )
        }

        // Show dialog for custom value when a length button with count > 5 is clicked
        if (showCustomValueDialog != null) {
            AlertDialog(
                onDismissRequest = {
                    showCustomValueDialog = null
                    customValue = ""
                    focusManager.clearFocus()
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            handleCustomValueSubmit(model, focusManager, customValueState, customValueDialogState, uiStateHolder, errorDialogState)
                        }
                    ) {
                        Text("Confirm")
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = {
                            showCustomValueDialog = null
                            customValue = ""
                            focusManager.clearFocus()
                        }
                    ) {
                        Text("Cancel")
                    }
                },
                title = { Text("Change ${showCustomValueDialog?.let { (it * 10).toInt() } ?: "0"}cm Count") },
                text = {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text("Enter a value to add or subtract:")
                        OutlinedTextField(
                            value = customValue,
                            onValueChange = { newValue ->
                                // Allow any numeric value (positive, negative, or zero), and a lone
                                // minus sign so a negative number can be typed
                                if (newValue.isEmpty() || newValue == "-" || newValue.toIntOrNull() != null) {
                                    customValue = newValue
                                }
                            },
                            modifier = Modifier
                                .focusRequester(focusRequester),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true
                        )
                        Text(
                            text = "Use negative numbers to subtract",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // Request focus on the text field when the dialog is shown. This runs in the
                        // dialog's own composition, so the field is attached before focus is asked.
                        LaunchedEffect(showCustomValueDialog) {
                            focusRequester.requestFocus()
                        }
                    }
                }
            )
        }

        // Show error dialog when there's an error message
        if (showErrorDialog != null) {
            AlertDialog(
                onDismissRequest = { showErrorDialog = null },
                confirmButton = {
                    TextButton(
                        onClick = {
                            showErrorDialog = null
                        }
                    ) {
                        Text("OK")
                    }
                },
                title = { Text("Error") },
                text = { Text(showErrorDialog ?: "") }
            )
        }
    }
}

// Record a press of a length button, counting consecutive presses of the same length
internal fun handleLengthButtonPress(
    coroutineScope: CoroutineScope,
    viewModel: QuickLengthTallyViewModel,
    buttonSoundsEnabled: Boolean,
    soundManager: SoundManager,
    resetJob: MutableState<Job?>,
    lastPressedLength: MutableState<Double?>,
    consecutiveCount: MutableState<Int>,
    length: Double
) {
    if (buttonSoundsEnabled) {
        soundManager.playClickSound()
    }

    // Cancel any existing reset job
    resetJob.value?.cancel()

    // Check if this is a consecutive press of the same button
    if (lastPressedLength.value == length) {
        // A repeat of the same length within the four-second window increases the streak. For
        // example, three quick taps on 2.4 pass 1, 2 and 3 as the consecutive count.
        consecutiveCount.value++
    } else {
        consecutiveCount.value = 1
        lastPressedLength.value = length
    }

    // Start a timer to reset consecutive count after 4 seconds
    resetJob.value = coroutineScope.launch {
        // Each new press cancels the previous job first, so only the job from the latest press
        // survives to clear the streak. Four seconds after the last press, the next press of
        // any length starts again at a count of 1.
        delay(4000)
        consecutiveCount.value = 0
        lastPressedLength.value = null
    }

    // The count passed here is the streak value after this press, not the tally shown on the
    // button.
    viewModel.onIncrementLength(length, consecutiveCount.value)
}

// Apply the value entered in the custom value dialog to the selected length
internal fun handleCustomValueSubmit(
    viewModel: QuickLengthTallyViewModel,
    focusManager: FocusManager,
    customValue: MutableState<String>,
    showCustomValueDialog: MutableState<Double?>,
    uiState: State<QuickLengthTallyUiState>,
    showErrorDialog: MutableState<String?>
) {
    // A blank or non-numeric entry yields null, and then nothing happens and the dialog stays
    // open. The field's input filter should already have kept out text that is not an integer.
    val value = customValue.value.toIntOrNull()
    if (value != null && showCustomValueDialog.value != null) {
        // Check if adding this value would make the count negative
        val currentCount =
            uiState.value.tallies.find { it.length == showCustomValueDialog.value }?.count
                ?: 0
        // This only guards against a negative result; a positive or zero value goes straight
        // to the model. For example, a current count of 7 with an entry of -8 gives -1, so the
        // dialog stays open and the error is shown.
        if (currentCount + value < 0) {
            // Show error dialog
            showErrorDialog.value = "Cannot reduce count below zero"
            return
        }

        // The non-null assertion holds because showCustomValueDialog was checked against null
        // just above, and nothing in between reassigns it.
        viewModel.onIncrementLength(showCustomValueDialog.value!!, customIncrement = value)
        // The dialog is closed and the field cleared only after a successful submit.
        showCustomValueDialog.value = null
        customValue.value = ""
        focusManager.clearFocus()
    }
}
