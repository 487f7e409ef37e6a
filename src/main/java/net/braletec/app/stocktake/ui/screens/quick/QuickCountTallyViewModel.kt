/*
 * Keeps one running count for a single COUNT-type stocktake. On creation it loads the stocktake
 * and any stored count. After that, every change (increment, zero, undo, manual entry) updates UI
 * state at once and is written to the database in a coroutine guarded by a mutex. All screen state
 * lives in one MutableStateFlow of QuickCountTallyUiState, and an in-memory stack of earlier
 * counts feeds onUndo. Each count change goes through markAsModified, which flags an already
 * exported stocktake for re-export just once; the SMB and Stock Tools paths act only for matching
 * sub-counts, and each successful export path goes through onExportSuccess to stamp the export
 * time and clear that flag.
 */
package net.braletec.app.stocktake.ui.screens.quick

import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import net.braletec.app.stocktake.data.database.dao.StocktakeDao
import net.braletec.app.stocktake.data.database.dao.TallyDao
import net.braletec.app.stocktake.data.database.entities.CountTally
import net.braletec.app.stocktake.data.database.entities.ExportMode
import net.braletec.app.stocktake.data.database.entities.Stocktake
import net.braletec.app.stocktake.data.database.entities.Tally
import net.braletec.app.stocktake.data.database.entities.TallyType
import net.braletec.app.stocktake.data.stocktools.StockToolsApiClient
import net.braletec.app.stocktake.data.stocktools.StockToolsConfig
import net.braletec.app.stocktake.data.stocktools.StockToolsPayloadMapper
import net.braletec.app.stocktake.util.ExcelExporter
import net.braletec.app.stocktake.util.SmbClientManager

/**
 * ViewModel for Quick Count Tally screen
 */
class QuickCountTallyViewModel(
    private val stocktakeDao: StocktakeDao,
    private val tallyDao: TallyDao,
    private val stocktakeId: Long
) : ViewModel() {

    /**
     * Every method replaces this value through update with copy, so collectors of uiState always
     * get a whole new snapshot rather than a mutated one.
     */
    private val _uiState = MutableStateFlow(QuickCountTallyUiState())
    val uiState: StateFlow<QuickCountTallyUiState> = _uiState.asStateFlow()

    /**
     * Holds the count as it was before each change, newest last, and onUndo pops from the end. It
     * lives only in memory, so it is empty for each new ViewModel. Example: from 0, adding 5 then
     * 3 leaves [0, 5], and one undo restores 5.
     */
    private var undoStack = mutableListOf<Int>()
    // Held by each count write and by the refresh, so they run one at a time in the order made
    private val countMutex = Mutex()
    
    /**
     * Time of day only, used to prefix log entries, e.g. "14:03:27 - Added 5, new total: 5".
     */
    private val dateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")

    /**
     * A stocktakeId of 0 is treated as no stocktake and sets hasError without touching the
     * database. Otherwise loading runs in viewModelScope, so the first uiState emission still
     * holds default values.
     */
    init {
        Log.d("StockTake", "QuickCountTallyViewModel initialized with stocktakeId: $stocktakeId")

        if (stocktakeId != 0L) {
            viewModelScope.launch {
                try {
                    Log.d("StockTake", "Loading stocktake data for ID: $stocktakeId")
                    val stocktake = stocktakeDao.getStocktakeById(stocktakeId)
                    if (stocktake != null) {
                        Log.d("StockTake", "Found stocktake: name='${stocktake.name}', type=${stocktake.tallyType}")

                        // Any type other than COUNT ends loading with hasError set and stocktake
                        // left unset in UI state, so later saves and exports find no stocktake.
                        if (stocktake.tallyType != TallyType.COUNT) {
                            Log.e("StockTake", "Stocktake type mismatch. Expected COUNT, got ${stocktake.tallyType}")
                            _uiState.update { it.copy(hasError = true) }
                            return@launch
                        }

                        // exportedDateTimeOnLoad decides whether markAsModified flags re-export;
                        // besides here it is only set again in onExportSuccess.
                        _uiState.update { it.copy(
                            stocktake = stocktake,
                            exportedDateTimeOnLoad = stocktake.exportedDateTime
                        ) }
                        Log.d("StockTake", "Successfully loaded stocktake data")

                        // Load initial count from database if any
                        val tallies = tallyDao.getTalliesByStocktakeId(stocktakeId).firstOrNull()
                        val firstTally = tallies?.firstOrNull()
                        if (firstTally != null) {
                            val countTally = tallyDao.getCountTallyByTallyId(firstTally.id)
                            if (countTally != null) {
                                // The loaded count is not pushed to the undo stack, so undo cannot
                                // step back past it and canUndo stays false.
                                _uiState.update { it.copy(currentCount = countTally.count) }
                                addLogEntry("Initial count: ${countTally.count}")
                            }
                        }
                    } else {
                        Log.e("StockTake", "Stocktake not found in database")
                        _uiState.update { it.copy(hasError = true) }
                    }
                } catch (e: Exception) {
                    Log.e("StockTake", "Error loading stocktake data", e)
                    _uiState.update { it.copy(hasError = true) }
                }
            }
        } else {
            Log.e("StockTake", "Invalid stocktakeId: 0")
            _uiState.update { it.copy(hasError = true) }
        }
    }

    /**
     * Add a log entry to track user actions
     */
    private fun addLogEntry(message: String) {
        // LocalDateTime.now uses the device's default time zone.
        val timestamp = LocalDateTime.now().format(dateTimeFormatter)
        val logEntry = "$timestamp - $message"
        
        // Entries are only appended, oldest first, and never trimmed.
        _uiState.update { 
            it.copy(logEntries = it.logEntries + logEntry)
        }
    }

    /**
     * Increment count by specified amount
     */
    fun onIncrement(amount: Int) {
        // No bounds are applied: a negative amount lowers the count, and a sum past Int.MAX_VALUE
        // wraps to a negative value.
        val currentCount = _uiState.value.currentCount
        val newCount = currentCount + amount
        
        // Save current count to undo stack
        undoStack.add(currentCount)
        
        // Even an amount of 0 pushes an undo entry, logs and marks the stocktake modified, unlike
        // onZeroCount and onEnterCount, which ignore changes that leave the count the same.
        updateCount(newCount)
        
        // Log the action
        addLogEntry("Added $amount, new total: $newCount")
        
        // Mark as modified
        markAsModified()
        
        _uiState.update { it.copy(canUndo = true) }
    }

    /**
     * Reset count to zero
     */
    fun onZeroCount() {
        val currentCount = _uiState.value.currentCount
        // Only a positive count is reset; at 0 or below nothing is pushed, logged or marked.
        if (currentCount > 0) {
            undoStack.add(currentCount)
            updateCount(0)
            addLogEntry("Reset count to 0")
            markAsModified()
            _uiState.update { it.copy(canUndo = true) }
        }
    }

    /**
     * Undo last count change
     */
    fun onUndo() {
        // An empty stack makes undo a silent no-op.
        if (undoStack.isNotEmpty()) {
            // The undone value is not pushed anywhere, so there is no redo. The restore goes
            // through updateCount and markAsModified like any other change, so it is also written
            // and can flag re-export.
            val previousCount = undoStack.removeAt(undoStack.lastIndex)
            updateCount(previousCount)
            addLogEntry("Undo to previous count: $previousCount")
            markAsModified()
            // canUndo follows what is left, e.g. popping from [0, 5] leaves [0], so undo stays
            // enabled.
            _uiState.update { it.copy(canUndo = undoStack.isNotEmpty()) }
        }
    }

    /**
     * Enter manual count
     */
    fun onEnterCount(newCount: Int) {
        val currentCount = _uiState.value.currentCount
        // Entering the number already shown is ignored, so it adds no undo entry and no
        // modification.
        if (newCount != currentCount) {
            undoStack.add(currentCount)
            updateCount(newCount)
            addLogEntry("Entered count: $newCount")
            markAsModified()
            _uiState.update { it.copy(canUndo = true) }
        }
    }
    
    /**
     * Mark stocktake as modified and flag for re-export if previously exported
     */
    private fun markAsModified() {
        // Snapshot taken before isModified is set; only its exportedDateTimeOnLoad and stocktake
        // are used below.
        val currentUiState = _uiState.value
        _uiState.update { it.copy(isModified = true) }
        // A stocktake never exported in this session's view only gets isModified set.
        if (currentUiState.exportedDateTimeOnLoad != null) {
            val stocktake = currentUiState.stocktake
            // The needsReExport check reads the UI-state copy, and the flagged copy is put back into
            // UI state, so a later modification neither repeats the update nor the toast.
            if (stocktake != null && !stocktake.needsReExport) {
                val flagged = stocktake.copy(needsReExport = true)
                _uiState.update { it.copy(stocktake = flagged) }
                // The toast is raised only after the database write returns, so it appears once
                // the flag is stored.
                viewModelScope.launch {
                    stocktakeDao.updateStocktake(flagged)
                    _uiState.update { it.copy(showReExportToast = true) }
                }
            }
        }
    }
    
    /**
     * Clear the re-export toast flag
     */
    fun clearReExportToast() {
        // Called by the screen after showing the toast, so it is not shown again on the next
        // emission.
        _uiState.update { it.copy(showReExportToast = false) }
    }

    /**
     * Update count in local state and database
     */
    private fun updateCount(newCount: Int) {
        // The count is set in UI state at once, so a change made before the writes finish builds
        // on it; the writes run one at a time, so each finds the tally the one before stored.
        _uiState.update { it.copy(currentCount = newCount) }
        viewModelScope.launch {
            countMutex.lock()
            try {
                val tallies = tallyDao.getTalliesByStocktakeId(stocktakeId).firstOrNull()
                val existingTally = tallies?.firstOrNull()
                // With no tally yet, a new one is built from the stocktake details in UI state; if
                // no stocktake is loaded, name and staffNames become empty strings and the other
                // details null.
                val tallyEntity = existingTally ?: Tally(
                    stocktakeId = stocktakeId,
                    name = _uiState.value.stocktake?.name ?: "",
                    location = _uiState.value.stocktake?.location,
                    staffNames = _uiState.value.stocktake?.staffNames ?: "",
                    plu = _uiState.value.stocktake?.plu,
                    comment = _uiState.value.stocktake?.comment,
                    startDateTime = LocalDateTime.now()
                )
                
                // An id of 0 marks an unsaved entity, and insertTally's return value becomes the
                // id. Example: the first change on a fresh stocktake inserts a tally, and later
                // changes reuse it.
                val tallyId = if (tallyEntity.id != 0L) {
                    tallyEntity.id
                } else {
                    tallyDao.insertTally(tallyEntity)
                }

                // Check if we have existing count data to update
                val existingCountTally = tallyDao.getCountTallyByTallyId(tallyId)
                // The CountTally is rebuilt from only tallyId and count each time. Whether to
                // update or insert depends on whether a row already exists for that tally id.
                val countTally = CountTally(
                    tallyId = tallyId,
                    count = newCount
                )
                
                if (existingCountTally != null) {
                    tallyDao.updateCountTally(countTally)
                } else {
                    tallyDao.insertCountTally(countTally)
                }
            } catch (e: Exception) {
                Log.e("StockTake", "Error updating count", e)
                // On failure currentCount keeps the new value, so the screen can differ from the
                // database until refreshCountData reads it back.
                _uiState.update { it.copy(hasError = true) }
            } finally {
                // Unlocking in finally releases the mutex even after a failed write, so the next
                // write or refresh is not blocked.
                countMutex.unlock()
            }
        }
    }

    /**
     * Handle edits to stocktake details
     */
    fun onNameChange(name: String) {
        // The detail handlers change only the UI-state copy; nothing is stored until
        // onUpdateStocktake. With no stocktake loaded, ?.copy keeps it null, so edits are dropped.
        _uiState.update { 
            it.copy(stocktake = it.stocktake?.copy(name = name))
        }
    }

    fun onLocationChange(location: String) {
        _uiState.update { 
            it.copy(stocktake = it.stocktake?.copy(location = location))
        }
    }

    fun onStaffNamesChange(staffNames: String) {
        _uiState.update { 
            it.copy(stocktake = it.stocktake?.copy(staffNames = staffNames))
        }
    }

    fun onPluChange(plu: String) {
        _uiState.update { 
            it.copy(stocktake = it.stocktake?.copy(plu = plu))
        }
    }

    fun onCommentChange(comment: String) {
        _uiState.update { 
            it.copy(stocktake = it.stocktake?.copy(comment = comment))
        }
    }

    /**
     * Saves the UI copy with all pending detail edits. markAsModified runs after the write, so
     * saving details of an exported stocktake also flags it for re-export.
     */
    fun onUpdateStocktake() {
        viewModelScope.launch {
            try {
                val stocktake = _uiState.value.stocktake
                if (stocktake != null) {
                    stocktakeDao.updateStocktake(stocktake)
                    addLogEntry("Updated stocktake details")
                    markAsModified()
                }
            } catch (e: Exception) {
                Log.e("StockTake", "Error updating stocktake", e)
                _uiState.update { it.copy(hasError = true) }
            }
        }
    }

    /**
     * Mark tally as complete
     */
    fun onCompleteTally() {
        viewModelScope.launch {
            try {
                val stocktake = _uiState.value.stocktake
                if (stocktake != null) {
                    // Stores a copy holding the completion time and keeps it in UI state, so a later
                    // save from UI state in this session keeps endDateTime.
                    val completed = stocktake.copy(endDateTime = LocalDateTime.now())
                    _uiState.update { it.copy(stocktake = completed) }
                    // Completing again writes a fresh endDateTime over the earlier one.
                    stocktakeDao.updateStocktake(completed)
                    addLogEntry("Completed tally")
                }
            } catch (e: Exception) {
                Log.e("StockTake", "Error completing tally", e)
                _uiState.update { it.copy(hasError = true) }
            }
        }
    }

    /**
     * Clear error state
     */
    fun onDismissError() {
        // Only clears the flag; the failed action is not retried.
        _uiState.update { it.copy(hasError = false) }
    }

    /**
     * Handle successful export - update exported date
     */
    fun onExportSuccess() {
        // Reached from the SMB and Stock Tools paths and from the export callback in
        // onExportAndComplete; it launches its own coroutine, so callers return before the write
        // finishes.
        viewModelScope.launch {
            try {
                val stocktake = _uiState.value.stocktake
                if (stocktake != null) {
                    val exported = stocktake.copy(
                        exportedDateTime = LocalDateTime.now(),
                        needsReExport = false
                    )
                    // The UI copy is stamped first, so a completion right after the export writes
                    // the export time too instead of the pre-export values.
                    _uiState.update { it.copy(stocktake = exported) }
                    stocktakeDao.updateStocktake(exported)
                    // Setting exportedDateTimeOnLoad to non-null means any later change in this
                    // session flags re-export again. It comes from its own now() call, so it can
                    // differ slightly from the stored exportedDateTime. A failure here is only
                    // logged, not shown through hasError.
                    _uiState.update { it.copy(isModified = false, exportedDateTimeOnLoad = LocalDateTime.now()) }
                    Log.d("StockTake", "Updated exported date and cleared needsReExport for stocktake $stocktakeId")
                }
            } catch (e: Exception) {
                Log.e("StockTake", "Error updating exported date", e)
            }
        }
    }
    
    /**
     * Refresh count data from database
     */
    fun refreshCountData() {
        // Taking the mutex makes the refresh wait for queued count writes before reading. A tally
        // without a CountTally row gives 0; no tally at all leaves currentCount as it is. The undo
        // stack is not touched.
        viewModelScope.launch {
            countMutex.lock()
            try {
                val tallies = tallyDao.getTalliesByStocktakeId(stocktakeId).firstOrNull()
                val tally = tallies?.firstOrNull()
                if (tally != null) {
                    val countTally = tallyDao.getCountTallyByTallyId(tally.id)
                    val count = countTally?.count ?: 0
                    _uiState.update { it.copy(currentCount = count) }
                    Log.d("StockTake", "Refreshed count data: $count")
                }
            } catch (e: Exception) {
                Log.e("StockTake", "Error refreshing count data", e)
            } finally {
                countMutex.unlock()
            }
        }
    }

    /**
     * Get parent stocktake ID if this is a sub-count
     */
    fun getParentStocktakeId(): Long? {
        // Null both for a stocktake that is not a sub-count and when no stocktake is loaded.
        return _uiState.value.stocktake?.parentStocktakeId
    }

    suspend fun getParentStocktake(): Stocktake? {
        // The DAO is given the current stocktake's own id, not its parentStocktakeId.
        return if (_uiState.value.stocktake?.parentStocktakeId != null && _uiState.value.stocktake != null) {
            stocktakeDao.getParentStocktake(_uiState.value.stocktake!!.id)
        } else {
            null
        }
    }
    
    /**
     * Export directly to SMB if configured for automatic export
     * Returns null if not a sub-count or not configured for SMB_DEFAULT mode
     */
    suspend fun exportToSmbIfNeeded(
        excelExporter: ExcelExporter,
        smbConfig: SmbClientManager.SmbConfig?,
        deviceName: String
    ): Result<String>? {
        // Null means this export route does not apply; failure means it applies but data or the
        // write is missing. A missing stocktake is a failure because it is checked before the
        // sub-count test.
        val currentStocktake = _uiState.value.stocktake ?: return Result.failure(Exception("Stocktake not found"))
        
        // Only proceed if this is a sub-count
        if (currentStocktake.parentStocktakeId == null) {
            return null
        }
        
        val parentStocktake = stocktakeDao.getParentStocktake(currentStocktake.id)
            ?: return Result.failure(Exception("Parent stocktake not found"))
        
        // Only an SMB_DEFAULT parent is exported here; any other mode returns null so the caller
        // can take another route.
        if (parentStocktake.exportMode != ExportMode.SMB_DEFAULT) {
            return null
        }
        
        if (smbConfig == null) {
            return Result.failure(Exception("SMB configuration not found in settings"))
        }
        
        // The export is marked as a re-export only when it was exported before and is still
        // flagged. Both values come from the UI-state copy, which markAsModified keeps flagged.
        val isReExport = currentStocktake.exportedDateTime != null && currentStocktake.needsReExport
        // The count comes from UI state at call time, which can be ahead of count writes still
        // queued on the mutex.
        val excelBytes = excelExporter.generateCountTallyExcelToByteArray(
            currentStocktake,
            _uiState.value.currentCount,
            deviceName,
            isReExport
        )

        val suggestedFilename = excelExporter.generateFilename(
            currentStocktake.name,
            deviceName,
            "CountTally",
            currentStocktake.tallyCount
        )
        
        // Sub-count should use the parent stocktake's exportSubfolder
        val smbManager = SmbClientManager()
        // Only basePath changes, to the parent's exportSubfolder; the other connection settings
        // are kept.
        val subfolderConfig = smbConfig.copy(basePath = parentStocktake.exportSubfolder)
        // onExportSuccess only launches its write, so the success message is returned before the
        // export time is stored. Failures keep the original error as the cause.
        return smbManager.writeFile(subfolderConfig, suggestedFilename, excelBytes).fold(
            onSuccess = {
                onExportSuccess()
                Result.success("Exported to network: $suggestedFilename")
            },
            onFailure = { error ->
                Result.failure(Exception("Failed to export to network: ${error.message}", error))
            }
        )
    }

    /**
     * Upload directly to Stock Tools if the parent stocktake is in Stock Tools mode.
     * Returns null if not applicable for this session.
     */
    suspend fun exportToStockToolsIfNeeded(
        config: StockToolsConfig?,
        uploadContext: StockToolsPayloadMapper.UploadContext
    ): Result<String>? {
        val currentStocktake = _uiState.value.stocktake
            ?: return Result.failure(Exception("Stocktake not found"))
        if (currentStocktake.parentStocktakeId == null) return null

        val parentStocktake = stocktakeDao.getParentStocktake(currentStocktake.id)
            ?: return Result.failure(Exception("Parent stocktake not found"))
        if (parentStocktake.exportMode != ExportMode.STOCK_TOOLS) return null

        // The checks run in this order, so a missing session id is reported before missing Stock
        // Tools settings.
        val sessionId = parentStocktake.serverSessionId
            ?: return Result.failure(Exception("This stocktake is not linked to a Stock Tools session"))
        val stConfig = config
            ?: return Result.failure(Exception("Stock Tools is not configured in Settings"))

        // Unlike the SMB path, the count is read from the database, so queued writes may not be
        // included yet. A failed read gives a null tally instead of failing the upload.
        val existingTally = try {
            tallyDao.getTalliesByStocktakeId(currentStocktake.id).firstOrNull()?.firstOrNull()
                ?.let { tallyDao.getCountTallyByTallyId(it.id) }
        } catch (e: Exception) {
            null
        }

        val payload = StockToolsPayloadMapper.mapCount(currentStocktake, existingTally, uploadContext)
        // Upload errors are passed on unchanged, not wrapped.
        return StockToolsApiClient().uploadTally(stConfig, sessionId, payload)
            .fold(
                onSuccess = {
                    onExportSuccess()
                    Result.success("Uploaded to Stock Tools")
                },
                onFailure = { error -> Result.failure(error) }
            )
    }
    
    /**
     * Export to Excel and mark tally as complete
     */
    fun onExportAndComplete(
        excelExporter: ExcelExporter,
        deviceName: String,
        exportLocationUri: Uri?,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        Log.d("QuickCountTallyViewModel", "onExportAndComplete called")
        Log.d("QuickCountTallyViewModel", "Export location URI: $exportLocationUri")
        Log.d("QuickCountTallyViewModel", "Device name: $deviceName")
        
        // onSuccess and onError are invoked from within this coroutine, after the export and the
        // completion save.
        viewModelScope.launch {
            try {
                val stocktake = _uiState.value.stocktake
                if (stocktake == null) {
                    Log.e("QuickCountTallyViewModel", "Stocktake not found in UI state")
                    onError("Stocktake not found")
                    return@launch
                }
                
                Log.d("QuickCountTallyViewModel", "Stocktake found: ${stocktake.name}")
                Log.d("QuickCountTallyViewModel", "Current count: ${_uiState.value.currentCount}")
                
                // Export to Excel
                Log.d("QuickCountTallyViewModel", "Calling exportCountTallyDirect")
                // A non-null exportResult is treated as success. The onSuccess callback passed in
                // records the export time, separately from the completion written below; both
                // stamp the UI-state copy before writing it, so whichever write is last keeps both.
                val exportResult = excelExporter.exportCountTallyDirect(
                    stocktake = stocktake,
                    count = _uiState.value.currentCount,
                    deviceName = deviceName,
                    exportLocationUri = exportLocationUri,
                    onExportSuccess = {
                        Log.d("QuickCountTallyViewModel", "Export success callback invoked")
                        onExportSuccess()
                    }
                )
                
                Log.d("QuickCountTallyViewModel", "Export result: $exportResult")
                
                // Only a non-null result leads to completion; on null, onError runs and the
                // stocktake is left without an endDateTime.
                if (exportResult != null) {
                    Log.d("QuickCountTallyViewModel", "Export successful, marking as complete")
                    // Mark as complete
                    val completed = (_uiState.value.stocktake ?: stocktake).copy(endDateTime = LocalDateTime.now())
                    _uiState.update { it.copy(stocktake = completed) }
                    stocktakeDao.updateStocktake(completed)
                    addLogEntry("Exported and completed tally")
                    Log.d("QuickCountTallyViewModel", "Tally marked as complete, calling onSuccess")
                    onSuccess()
                } else {
                    Log.e("QuickCountTallyViewModel", "Export returned null - export failed")
                    onError("Failed to export file")
                }
                
            } catch (e: Exception) {
                Log.e("QuickCountTallyViewModel", "Error exporting and completing tally", e)
                Log.e("QuickCountTallyViewModel", "Exception stack trace", e)
                e.printStackTrace()
                // An exception from the export or the completion save reaches onError with its
                // message; in that case the completion may not have been stored.
                onError("Error: ${e.message ?: "Unknown error"}")
            }
        }
    }
}
