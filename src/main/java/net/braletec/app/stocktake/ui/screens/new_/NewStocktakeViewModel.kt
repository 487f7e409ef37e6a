/*
 * Backs the screen that creates a stocktake. It keeps the whole form in one state flow, fills it
 * at construction from settings and navigation arguments, and writes a new row through the DAO
 * when the user confirms. Repeat tallies take their staff names from the parent row, which a
 * coroutine loads after construction. The save mode decides what happens before the insert: Normal
 * writes a manual row, SMB first creates a network folder, and Stock Tools first checks that the
 * chosen server stocktake is still open. Before each insert, today's rows are renumbered and the
 * new row takes the next tally count.
 */
package net.braletec.app.stocktake.ui.screens.new_

import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.braletec.app.stocktake.data.database.dao.StocktakeDao
import net.braletec.app.stocktake.data.database.entities.ExportMode
import net.braletec.app.stocktake.data.database.entities.Stocktake
import net.braletec.app.stocktake.data.database.entities.TallyType
import net.braletec.app.stocktake.data.stocktools.StockToolsApiClient
import net.braletec.app.stocktake.data.stocktools.StockToolsConfig
import net.braletec.app.stocktake.data.stocktools.StockToolsSession
import net.braletec.app.stocktake.ui.screens.settings.NetworkExportBackend
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel
import net.braletec.app.stocktake.util.SmbClientManager

/**
 * Needs a tally type name under "tallyType" in the saved state, and construction throws without
 * one. A Long under "parentId" marks a repeat tally.
 */
class NewStocktakeViewModel(
    private val stocktakeDao: StocktakeDao,
    private val settingsViewModel: SettingsViewModel,
    savedStateHandle: SavedStateHandle
) : ViewModel() {

    /**
     * The single source of truth for the screen. Every change replaces the whole value with a
     * copy, so collectors always see a consistent snapshot.
     */
    private val _uiState = MutableStateFlow(NewStocktakeUiState())
    val uiState: StateFlow<NewStocktakeUiState> = _uiState.asStateFlow()

    init {
        // These settings are read once here. A later change in Settings does not reach this screen
        // until a new ViewModel is built.
        val smbConfigComplete = settingsViewModel.isSmbConfigComplete()
        val stockToolsConfigComplete = settingsViewModel.isStockToolsConfigComplete()
        val networkBackend = settingsViewModel.getNetworkExportBackend()
        // The starting mode follows the configured backend even when that backend's configuration
        // is incomplete. The completeness flags are stored beside it so the UI can react.
        val initialMode = when (networkBackend) {
            NetworkExportBackend.SMB -> ExportMode.SMB_DEFAULT
            NetworkExportBackend.STOCK_TOOLS -> ExportMode.STOCK_TOOLS
        }

        _uiState.value = _uiState.value.copy(
            exportMode = initialMode,
            isSmbConfigComplete = smbConfigComplete,
            networkBackend = networkBackend,
            isStockToolsConfigComplete = stockToolsConfigComplete
        )

        // Check if this is a repeat stocktake or full stocktake
        Log.d(
            "StockTake",
            "NewStocktakeViewModel init started",
        )

        // Both keys come from the navigation arguments. parentId is null for a full stocktake.
        val tallyTypeString = savedStateHandle.get<String>("tallyType")
        val parentId = savedStateHandle.get<Long>("parentId")

        Log.d(
            "StockTake",
            "NewStocktakeViewModel received tally type string: $tallyTypeString, parentId: $parentId",
        )

        // A missing tally type is fatal, so the ViewModel is never built without one.
        if (tallyTypeString == null) {
            Log.e(
                "StockTake",
                "No tally type provided in SavedStateHandle",
            )
            throw IllegalArgumentException("No tally type provided")
        }

        try {
            Log.d(
                "StockTake",
                "Attempting to parse tally type string: $tallyTypeString",
            )

            // valueOf matches the enum constant name exactly. Any other string throws
            // IllegalArgumentException, which the catch below turns into a clearer message.
            val tallyType = TallyType.valueOf(tallyTypeString)

            Log.d(
                "StockTake",
                "Successfully parsed tally type: $tallyType",
            )

            // For a repeat tally, selectedTallyType and parentId are only set inside this
            // coroutine. Until the lookup finishes, the state still has no selected tally type.
            if (parentId != null) {
                // This is a repeat stocktake, get parent stocktake info
                viewModelScope.launch {
                    try {
                        // The parent's staff names prefill the form. If the parent has none, an
                        // empty string is stored instead of null.
                        val parentStocktake = stocktakeDao.getStocktakeById(parentId)
                        if (parentStocktake != null) {
                            Log.d(
                                "StockTake",
                                "Found parent stocktake with staff names: ${parentStocktake.staffNames}",
                            )

                            // Initialize UI state with parent stocktake info
                            _uiState.value = _uiState.value.copy(
                                staffNames = parentStocktake.staffNames ?: "",
                                selectedTallyType = tallyType,
                                parentId = parentId
                            )
                        } else {
                            // When no parent row is found, the tally type and parent link are
                            // still recorded and only the staff names stay unset, so creation can
                            // go ahead.
                            Log.e(
                                "StockTake",
                                "Parent stocktake not found"
                            )
                            _uiState.value = _uiState.value.copy(
                                selectedTallyType = tallyType,
                                parentId = parentId
                            )
                        }
                    } catch (e: Exception) {
                        // A failed lookup is handled the same way as a missing parent, and the
                        // exception is only logged.
                        Log.e(
                            "StockTake",
                            "Error fetching parent stocktake",
                            e
                        )
                        _uiState.value = _uiState.value.copy(
                            selectedTallyType = tallyType,
                            parentId = parentId
                        )
                    }
                }
            } else {
                // This is a full stocktake, use default staff names from settings
                val defaultStaffNames = settingsViewModel.getDefaultStaffNames()
                Log.d(
                    "StockTake",
                    "Using default staff names: $defaultStaffNames"
                )

                // Full stocktakes set everything synchronously, so selectedTallyType is ready as
                // soon as construction returns. parentId is null on this path.
                _uiState.value = _uiState.value.copy(
                    staffNames = defaultStaffNames,
                    selectedTallyType = tallyType,
                    parentId = parentId
                )
            }
        } catch (e: IllegalArgumentException) {
            Log.e(
                "StockTake",
                "Invalid tally type: $tallyTypeString",
                e
            )
            // This also catches the valueOf failure above and rethrows it with the raw string in
            // the message, so construction fails.
            throw IllegalArgumentException("Invalid tally type: $tallyTypeString")
        }
    }

    /**
     * Each field setter replaces one form field and leaves everything else in the state untouched.
     */
    fun onNameChange(name: String) {
        _uiState.value = _uiState.value.copy(name = name)
    }

    fun onStaffNamesChange(staffNames: String) {
        _uiState.value = _uiState.value.copy(staffNames = staffNames)
    }

    fun onLocationChange(location: String) {
        _uiState.value = _uiState.value.copy(location = location)
    }

    fun onCommentChange(comment: String) {
        _uiState.value = _uiState.value.copy(comment = comment)
    }

    fun onPluChange(plu: String) {
        _uiState.value = _uiState.value.copy(plu = plu)
    }

    /**
     * Switching mode clears any earlier create error, because that message may belong to the other
     * mode.
     */
    fun onSelectNormalSaveMode() {
        _uiState.value = _uiState.value.copy(
            exportMode = ExportMode.MANUAL,
            createError = null
        )
    }

    /**
     * The mode comes from the backend stored in the state at construction, not from a fresh read
     * of the settings.
     */
    fun onSelectNetworkSaveMode() {
        val backend = _uiState.value.networkBackend
        val mode = when (backend) {
            NetworkExportBackend.SMB -> ExportMode.SMB_DEFAULT
            NetworkExportBackend.STOCK_TOOLS -> ExportMode.STOCK_TOOLS
        }
        _uiState.value = _uiState.value.copy(
            exportMode = mode,
            createError = null
        )
        // Only the Stock Tools backend needs server data before creating, so only that backend
        // loads the open sessions list here.
        if (backend == NetworkExportBackend.STOCK_TOOLS) {
            loadOpenSessions()
        }
    }

    /**
     * Fills stockToolsSessions for the picker. The outcome always lands in the state: the list, an
     * empty-list message, or an error message.
     */
    fun loadOpenSessions() {
        val config = settingsViewModel.getStockToolsConfig() ?: run {
            _uiState.value = _uiState.value.copy(
                sessionLoadError = "Stock Tools is not configured. Add the base URL and API key in Settings."
            )
            return
        }
        // The configuration check runs first, so a missing config reports its error even while a
        // load is in flight. This guard then drops repeated calls.
        if (_uiState.value.isLoadingSessions) return

        // viewModelScope starts on the main dispatcher immediately, so isLoadingSessions is
        // already true when this method returns. A second call then hits the guard above.
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoadingSessions = true, sessionLoadError = null)
            val api = StockToolsApiClient()
            // A successful call that returns no sessions is still reported as an error message,
            // because the user must create a stocktake on the server first.
            api.listOpenSessions(config)
                .onSuccess { sessions ->
                    _uiState.value = _uiState.value.copy(
                        isLoadingSessions = false,
                        stockToolsSessions = sessions,
                        sessionLoadError = if (sessions.isEmpty()) {
                            "No open stocktakes found. Create one in the Stock Tools web app first."
                        } else null
                    )
                }
                .onFailure { err ->
                    _uiState.value = _uiState.value.copy(
                        isLoadingSessions = false,
                        stockToolsSessions = emptyList(),
                        sessionLoadError = "Could not load stocktakes: ${err.message ?: "network error"}"
                    )
                }
        }
    }

    /**
     * Selecting a session overwrites the typed name. The location is replaced only when the server
     * provides one; a null location keeps what the user entered.
     */
    fun onServerSessionSelected(session: StockToolsSession) {
        _uiState.value = _uiState.value.copy(
            selectedServerSession = session,
            // Prefill the form from the server's stocktake.
            name = session.name,
            location = session.location ?: _uiState.value.location,
            createError = null
        )
    }

    fun clearCreateError() {
        _uiState.value = _uiState.value.copy(createError = null)
    }

    /**
     * The callbacks run on the coroutine's dispatcher after the work finishes. onError gets either
     * the thrown exception or a read-back mismatch error.
     */
    fun createStocktakeAndNavigate(onSuccess: (stocktakeId: Long) -> Unit, onError: (error: Exception) -> Unit) {
        viewModelScope.launch {
            // isCreating goes up before any work starts and comes down in the finally block, so
            // every path leaves it false, including early returns and thrown errors.
            _uiState.value = _uiState.value.copy(isCreating = true, createError = null)
            try {
                try {
                    // One snapshot is used for the whole creation, so edits made while the network
                    // work is suspended do not change this row.
                    val currentState = _uiState.value

                    // Create a new stocktake
                    val tallyType = currentState.selectedTallyType ?: throw IllegalArgumentException("No tally type selected")

                    // Get the parentId from the current state
                    val parentId = currentState.parentId

                    Log.d(
                        "StockTake",
                        "Creating new stocktake with tally type: $tallyType, parentId: $parentId",
                    )

                    // Calculate the next tally count for today
                    val now = LocalDateTime.now()
                    // The day window runs from today's midnight to the next midnight. For example,
                    // at 14:30 the queries get 00:00 today and 00:00 tomorrow.
                    val today = now.toLocalDate()
                    val startOfDay = today.atStartOfDay()
                    val endOfDay = today.plusDays(1).atStartOfDay()

                    // Renumber today's existing stocktakes so their tally counts run in order
                    fixExistingTallyCountsForToday(startOfDay, endOfDay)

                    // Get the current max tally count for today
                    val maxTallyCount = stocktakeDao.getMaxTallyCountForDateRange(startOfDay, endOfDay)
                    // The next count is taken after today's rows are renumbered, so with three
                    // rows stored the new row gets 4.
                    val nextTallyCount = (maxTallyCount ?: 0) + 1

                    Log.d(
                        "StockTake",
                        "Date calculation - now: $now, startOfDay: $startOfDay, endOfDay: $endOfDay",
                    )

                    Log.d(
                        "StockTake",
                        "Max tally count for today: $maxTallyCount, next tally count: $nextTallyCount",
                    )

                    // Most paths store the typed name, but the Stock Tools path replaces it below.
                    var stocktakeNameForRow = currentState.name
                    // Only a FULL tally uses network export. A repeat tally falls into the MANUAL
                    // branch even when SMB or Stock Tools is selected, and so does any tally in
                    // Normal mode.
                    val (exportMode, networkExportFolderPath, stockToolsSessionId) = if (
                        tallyType == TallyType.FULL &&
                        currentState.exportMode == ExportMode.SMB_DEFAULT
                    ) {
                        // Any failure here throws before the insert, so no row is written when the
                        // network folder cannot be made.
                        val (mode, path) = provisionFullStocktakeNetworkFolder(
                            stocktakeName = currentState.name
                        )
                        Triple(mode, path, null)
                    } else if (
                        tallyType == TallyType.FULL &&
                        currentState.exportMode == ExportMode.STOCK_TOOLS
                    ) {
                        // error() throws IllegalStateException. Its message becomes createError in
                        // the catch below and is shown to the user.
                        val session = currentState.selectedServerSession
                            ?: error("Select an open Stock Tools stocktake before creating, or choose Normal Save Mode.")
                        val config = settingsViewModel.getStockToolsConfig()
                            ?: error("Stock Tools is not configured. Complete the Stock Tools API settings, or choose Normal Save Mode.")
                        // The server is asked again at create time, because the list loaded
                        // earlier may be stale.
                        verifyStockToolsSessionOpen(config, session.sessionId)
                        // Use the server stocktake's name for the local row.
                        stocktakeNameForRow = session.name
                        Triple(ExportMode.STOCK_TOOLS, null, session.sessionId)
                    } else {
                        // Manual rows get neither a folder path nor a server session id.
                        Triple(ExportMode.MANUAL, null, null)
                    }

                    // Create stocktake entity
                    val newStocktake = Stocktake(
                        name = stocktakeNameForRow,
                        startDateTime = now,
                        staffNames = currentState.staffNames.takeIf { it.isNotBlank() },
                        location = currentState.location.takeIf { it.isNotBlank() },
                        comment = currentState.comment.takeIf { it.isNotBlank() },
                        isQuickStocktake = currentState.isQuickStocktake,
                        tallyType = tallyType,
                        plu = currentState.plu.takeIf { it.isNotBlank() },
                        parentStocktakeId = parentId,
                        tallyCount = nextTallyCount,
                        exportMode = exportMode,
                        exportSubfolder = networkExportFolderPath,
                        serverSessionId = stockToolsSessionId
                    )

                    Log.d(
                        "StockTake",
                        "Created stocktake entity with parentStocktakeId: ${newStocktake.parentStocktakeId}, tallyCount: ${newStocktake.tallyCount}",
                    )

                    // Blank optional text fields were stored as null in the entity above. The name
                    // is stored as typed, even when blank.
                    val stocktakeId = stocktakeDao.insertStocktake(newStocktake)

                    // Verify the stocktake was created correctly
                    val createdStocktake = stocktakeDao.getStocktakeById(stocktakeId)
                    // The row is read back and its tally type compared. A null read-back also
                    // counts as a mismatch.
                    if (createdStocktake?.tallyType == tallyType) {
                        Log.d(
                            "StockTake",
                            "Stocktake created successfully with ID: $stocktakeId, type: ${createdStocktake.tallyType}, parentId: ${createdStocktake.parentStocktakeId}, tallyCount: ${createdStocktake.tallyCount}",
                        )
                    } else {
                        Log.e(
                            "StockTake",
                            "Stocktake created with incorrect type. Expected: $tallyType, Got: ${createdStocktake?.tallyType}",
                        )
                        // On this path createError is not set and the form is not reset; only
                        // onError is told, and the finally block still clears isCreating.
                        onError(Exception("Failed to create stocktake correctly"))
                        return@launch
                    }

                    // Reset form
                    resetForm()

                    // The form is reset before onSuccess, so returning to this screen shows empty
                    // fields. The mode and tally type are kept.
                    onSuccess(stocktakeId)
                } catch (e: Exception) {
                    Log.e(
                        "StockTake",
                        "Error creating stocktake",
                        e,
                    )
                    // The exception message becomes the on-screen error. The messages thrown by
                    // the helpers are written to be read by users.
                    _uiState.value = _uiState.value.copy(createError = e.message)
                    onError(e)
                }
            } finally {
                // Runs after both success and failure, and after the early return above.
                _uiState.value = _uiState.value.copy(isCreating = false)
            }
        }
    }

    /**
     * Creates the SMB folder (and optional device subfolder) for a full stocktake.
     * Returns export mode + folder path, or throws with a user-visible message.
     */
    private suspend fun provisionFullStocktakeNetworkFolder(
        stocktakeName: String
    ): Pair<ExportMode, String> {
        // Throws IllegalStateException when SMB settings are missing. The caller shows the
        // message, and no row is created.
        val smbConfig = settingsViewModel.getSmbConfig() ?: error(
            "Network export is not configured. Open Settings and complete the SMB configuration, " +
                "or choose Normal Save Mode."
        )

        // The sanitized name is used as the folder. A name that sanitizes to blank is rejected,
        // not replaced with a fallback.
        var folderPath = SmbClientManager.sanitizePathComponent(stocktakeName)
        if (folderPath.isBlank()) {
            throw IllegalArgumentException(
                "Stocktake name cannot be used as a network folder name. " +
                    "Remove trailing dots or spaces and avoid characters : * ? \" < > |"
            )
        }

        val smbManager = SmbClientManager()
        val deviceName = settingsViewModel.getDeviceName()
        val shouldCreateDeviceFolder = settingsViewModel.getSmbCreateDeviceFolder()

        // The SMB call runs on the IO dispatcher so the blocking network work stays off the main
        // thread.
        val networkResult = withContext(Dispatchers.IO) {
            smbManager.createDirectoryIfNotExists(smbConfig, folderPath)
        }
        if (networkResult.isFailure) {
            val err = networkResult.exceptionOrNull()
            throw IllegalStateException(
                "Could not create stocktake folder on the network share. " +
                    "Check Wi‑Fi, SMB settings, and that the share is reachable. (" +
                    (err?.message ?: "unknown error") + ")",
                err
            )
        }

        // A device subfolder is made only when the setting is on and the device name is not blank.
        // Otherwise the path is just the sanitized stocktake name.
        if (shouldCreateDeviceFolder && deviceName.isNotBlank()) {
            val deviceFolderName = SmbClientManager.sanitizePathComponent(deviceName)
            if (deviceFolderName.isBlank()) {
                throw IllegalArgumentException(
                    "Device name cannot be used as a network folder name. " +
                        "Update the device name in Settings."
                )
            }
            // The returned path becomes the nested one. For example, a stocktake folder X and
            // device folder Y give "X/Y", which the row stores as its export subfolder.
            folderPath = "$folderPath/$deviceFolderName"
            val deviceSubfolderResult = withContext(Dispatchers.IO) {
                smbManager.createDirectoryIfNotExists(smbConfig, folderPath)
            }
            // When this fails the parent folder already exists on the share; only the error
            // message tells the user so.
            if (deviceSubfolderResult.isFailure) {
                val err = deviceSubfolderResult.exceptionOrNull()
                throw IllegalStateException(
                    "Stocktake folder was created but the device subfolder could not be created. (" +
                        (err?.message ?: "unknown error") + ")",
                    err
                )
            }
        }

        // The mode is always SMB_DEFAULT here. Every failure exits by throwing.
        return ExportMode.SMB_DEFAULT to folderPath
    }

    /**
     * Confirms the chosen Stock Tools stocktake is still open before the row is written.
     */
    private suspend fun verifyStockToolsSessionOpen(
        config: StockToolsConfig,
        sessionId: Int
    ) {
        // Uses the same listing call as the picker, so a session counts as open only if the server
        // still returns it in that list.
        val api = StockToolsApiClient()
        val openSessions = api.listOpenSessions(config).getOrElse { err ->
            throw IllegalStateException(
                "Could not reach Stock Tools to confirm the stocktake. " +
                    "Check Wi‑Fi and the Stock Tools settings. (" +
                    (err.message ?: "unknown error") + ")",
                err
            )
        }
        // Matching is by sessionId alone, and any match is enough.
        if (openSessions.none { it.sessionId == sessionId }) {
            error("That Stock Tools stocktake is no longer open. Pick another open stocktake.")
        }
    }

    /**
     * Clears only the text fields and the chosen server session. The mode, tally type, parent id,
     * loaded sessions and config flags stay as they are.
     */
    private fun resetForm() {
        _uiState.value = _uiState.value.copy(
            name = "",
            staffNames = "",
            location = "",
            comment = "",
            plu = "",
            selectedServerSession = null
        )
    }

    // Renumbers today's stocktakes so their tally counts run 1..n in list order
    private suspend fun fixExistingTallyCountsForToday(startOfDay: LocalDateTime, endOfDay: LocalDateTime) {
        // Runs in the caller's coroutine, so the renumbering ends before the new row is inserted.
        // Failures are only logged and never reach the caller.
        try {
            // Rows are numbered in the order this query returns them, so that order decides which
            // row gets which count.
            val todayStocktakes = stocktakeDao.getStocktakesForDateRange(startOfDay, endOfDay)
            Log.d(
                "StockTake",
                "Found ${todayStocktakes.size} existing stocktakes for today",
            )

            var fixedCount = 0
            // Only mismatched rows are written. For example, stored counts 1, 3, 3 become 1, 2, 3
            // with a single update and a fixedCount of 1.
            todayStocktakes.forEachIndexed { index, stocktake ->
                val expectedTallyCount = index + 1
                if (stocktake.tallyCount != expectedTallyCount) {
                    Log.d(
                        "StockTake",
                        "Fixing tally count for stocktake ${stocktake.id} from ${stocktake.tallyCount} to $expectedTallyCount",
                    )
                    // Each row is updated on its own, so a failure partway leaves the earlier rows
                    // renumbered and the later ones unchanged.
                    stocktakeDao.updateTallyCount(stocktake.id, expectedTallyCount)
                    fixedCount++
                }
            }

            if (fixedCount > 0) {
                Log.d(
                    "StockTake",
                    "Corrected tally count for $fixedCount stocktakes",
                )
            }
        } catch (e: Exception) {
            // The exception is swallowed here, so creation goes on and the max query below sees
            // whatever state the renumbering reached.
            Log.e(
                "StockTake",
                "Error fixing existing tally counts",
                e,
            )
        }
    }
}
