/*
 * Drives a screen that counts products by PLU for one scan-type stocktake, keeping the counts in
 * the database and a summary in a single state flow. The stocktake is loaded and checked at
 * construction. Scans, set counts and undos each find or create the stocktake's first tally, write
 * one ScanTally row, push or pop an undo entry, log a line, and then reload the rows through
 * refreshTallyData to recompute the totals. Every edit path calls markAsModified, which flags the
 * stocktake for re-export once after an export. The export helpers build their output from the
 * rows held in state and stamp the export time through onExportSuccess, while completion stamps
 * endDateTime.
 */
package net.braletec.app.stocktake.ui.screens.quick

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
import net.braletec.app.stocktake.data.database.entities.ScanTally
import net.braletec.app.stocktake.data.database.entities.Tally
import net.braletec.app.stocktake.data.database.entities.TallyType

/**
 * A stocktakeId of 0 is treated as invalid, and every query and new tally is keyed by this id.
 */
class QuickScanTallyViewModel(
    private val stocktakeDao: StocktakeDao,
    private val tallyDao: TallyDao,
    private val stocktakeId: Long
) : ViewModel() {

    /**
     * This is the one source of UI state, and every method changes it through update with copy, so
     * any field not named in a copy keeps its value.
     */
    private val _uiState = MutableStateFlow(QuickScanTallyUiState())
    val uiState: StateFlow<QuickScanTallyUiState> = _uiState.asStateFlow()

    /**
     * The stack lives only in memory and is lost with the view model. onScanProduct and onSetCount
     * append to it and onUndo removes from the end, so edits are undone in reverse order.
     */
    private var undoStack = mutableListOf<ScanUndoEntry>()


    /**
     * Formats the time prefix of each log line as hours, minutes and seconds, with no date.
     */
    private val dateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")
    // Debounce timestamps per PLU to avoid double-processing
    private val lastScanTimestampsByPlu = mutableMapOf<String, Long>()
    // Approx 2.5 seconds minimum between identical PLU scans
    private val minRescanIntervalMs = 2500L
    // One scan is read and written at a time, so two scans cannot both read the same old count
    // or both create the first tally
    private val scanMutex = Mutex()

    init {
        Log.d("StockTake", "QuickScanTallyViewModel initialized with stocktakeId: $stocktakeId")
        // An id of 0 is taken as unset, so no load runs and the screen only gets the error flag.
        if (stocktakeId != 0L) {
            loadStocktakeData()
        } else {
            Log.e("StockTake", "Invalid stocktakeId: 0")
            _uiState.update { it.copy(showError = true) }
        }
    }

    /**
     * The stocktake is accepted only if it exists and is of SCAN type. Any other outcome,
     * including a thrown query error, sets showError and leaves stocktake null, so later edits
     * that need it fall back to the database.
     */
    private fun loadStocktakeData() {
        viewModelScope.launch {
            try {
                Log.d("StockTake", "Loading stocktake data for ID: $stocktakeId")
                val stocktake = stocktakeDao.getStocktakeById(stocktakeId)
                if (stocktake != null) {
                    Log.d("StockTake", "Found stocktake: name='${stocktake.name}', type=${stocktake.tallyType}")
                    if (stocktake.tallyType == TallyType.SCAN) {
                        // exportedDateTimeOnLoad keeps the export time as loaded, and
                        // markAsModified uses it to decide whether edits need a re-export flag.
                        _uiState.update { it.copy(stocktake = stocktake, exportedDateTimeOnLoad = stocktake.exportedDateTime) }
                        Log.d("StockTake", "Successfully loaded stocktake data")
                        // Load existing tally data
                        refreshTallyData()
                    } else {
                        Log.e("StockTake", "Stocktake type mismatch. Expected SCAN, got ${stocktake.tallyType}")
                        _uiState.update { it.copy(showError = true) }
                    }
                } else {
                    Log.e("StockTake", "Stocktake not found in database")
                    _uiState.update { it.copy(showError = true) }
                }
                } catch (e: Exception) {
                Log.e("StockTake", "Error loading stocktake data", e)
                _uiState.update { it.copy(showError = true) }
            }
        }
    }

    /**
     * Reads only the first emission of the tallies flow and uses only the first tally in it. The
     * totals are recomputed from all rows each time rather than kept incrementally.
     */
    fun refreshTallyData() {
        viewModelScope.launch {
            try {
                _uiState.update { it.copy(isUpdating = true) }
                
                // Get tally for this stocktake
                val tallies = tallyDao.getTalliesByStocktakeId(stocktakeId).firstOrNull()
                val tally = tallies?.firstOrNull()
                
                // With no tally yet, the lists are left as they are and isUpdating is cleared.
                if (tally != null) {
                    val scanTallies = tallyDao.getScanTalliesByTallyId(tally.id)
                    val productCount = scanTallies.size
                    // Example: rows A=3, B=1 and C=2 give totalUniqueProducts 3 and
                    // totalItemsScanned 6.
                    val totalItemCount = scanTallies.sumOf { it.count }
                    
                    _uiState.update { 
                        it.copy(
                            scanTallies = scanTallies,
                            isUpdating = false,
                            totalUniqueProducts = productCount,
                            totalItemsScanned = totalItemCount
                        )
                    }
                    Log.d("StockTake", "Refreshed scan tally data: ${scanTallies.size} products, total items: $totalItemCount")
                } else {
                    _uiState.update { it.copy(isUpdating = false) }
                }
            } catch (e: Exception) {
                Log.e("StockTake", "Error refreshing scan tally data", e)
                _uiState.update { it.copy(isUpdating = false, showError = true) }
            }
        }
    }

    /**
     * Prepends the entry, so the newest line comes first; the list has no cap and grows for the
     * life of the view model.
     */
    private fun addLogEntry(message: String) {
        val timestamp = LocalDateTime.now().format(dateTimeFormatter)
        val logEntry = "$timestamp - $message"
        _uiState.update { state ->
            state.copy(logEntries = listOf(logEntry) + state.logEntries)
        }
    }

    /**
     * Each accepted call adds exactly one to the PLU's count, and ignoreDebounce lets a caller
     * count the same PLU again at once.
     */
    fun onScanProduct(plu: String, onAccepted: (() -> Unit)? = null, ignoreDebounce: Boolean = false) {
        // markAsModified runs before the lock and the debounce check, so even a scan dropped as a
        // duplicate can set the re-export flag.
        markAsModified()
        viewModelScope.launch {
            // The lock is taken before the try, so the finally block unlocks only a mutex this
            // coroutine holds, and every return@launch below still passes through finally.
            scanMutex.lock()
            try {
                _uiState.update { it.copy(isUpdating = true) }
                // Debounce: ignore rapid duplicate scans of the same PLU unless bypassed
                val now = System.currentTimeMillis()
                // A PLU never seen gets 0, so its first scan always passes. Example: after a scan
                // accepted at 10000 ms, a rescan at 11500 ms differs by 1500 and is dropped, while
                // one at 12600 ms differs by 2600 and counts. The stamp is set only for accepted
                // scans, so dropped scans do not extend the window, but a scan with ignoreDebounce
                // still sets it.
                val lastTs = lastScanTimestampsByPlu[plu] ?: 0L
                if (!ignoreDebounce && now - lastTs < minRescanIntervalMs) {
                    // A dropped duplicate writes nothing, pushes no undo entry and does not call
                    // onAccepted.
                    _uiState.update { it.copy(isUpdating = false) }
                    // Ignore duplicate within debounce window
                    return@launch
                }
                lastScanTimestampsByPlu[plu] = now
                
                // Get or create tally for this stocktake
                val existingTallies = tallyDao.getTalliesByStocktakeId(stocktakeId).firstOrNull()
                // Only the first tally is used. When none exists, one is created from the
                // stocktake's name, location, staff names and comment, and its id comes from the
                // value the insert returns.
                val tally = existingTallies?.firstOrNull() ?: run {
                    // Get stocktake data from cache first, fallback to database
                    val stocktake = _uiState.value.stocktake ?: stocktakeDao.getStocktakeById(stocktakeId)
                    if (stocktake == null) {
                        _uiState.update { it.copy(isUpdating = false, showError = true) }
                        return@launch
                    }
                    
                    val newTally = Tally(
                        stocktakeId = stocktakeId,
                        name = stocktake.name,
                        location = stocktake.location,
                        staffNames = stocktake.staffNames ?: "",
                        startDateTime = LocalDateTime.now(),
                        comment = stocktake.comment
                    )
                    val tallyId = tallyDao.insertTally(newTally)
                    newTally.copy(id = tallyId)
                }

                // Get existing scan tallies to check if PLU already exists
                val existingScanTallies = tallyDao.getScanTalliesByTallyId(tally.id)
                val existingTally = existingScanTallies.find { it.plu == plu }
                // Example: a PLU at 4 becomes 5 and its row is updated, while a PLU with no row
                // starts at 0, becomes 1 and is inserted.
                val oldCount = existingTally?.count ?: 0
                val newCount = oldCount + 1

                val scanTally = ScanTally(
                    tallyId = tally.id,
                    plu = plu,
                    count = newCount
                )

                // The undo entry records both counts, and isIncrement true tells onUndo that a row
                // existed after this scan.
                if (existingTally != null) {
                    tallyDao.updateScanTally(scanTally)
                } else {
                    tallyDao.insertScanTally(scanTally)
                }

                // Add to undo stack
                undoStack.add(ScanUndoEntry(
                    plu = plu,
                    oldCount = oldCount,
                    newCount = newCount,
                    isIncrement = true
                ))

                // Update UI state
                _uiState.update { 
                    it.copy(canUndo = true)
                }

                // Add to log
                addLogEntry("Scanned $plu, new total: $newCount")
                // Track recent scans (most recent first, max 10)
                _uiState.update { state ->
                    val updated = (listOf(plu to newCount) + state.recentScans.filterNot { it.first == plu }).take(10)
                    // Example: recent [(A,3),(B,1)] plus a scan of B to 2 gives [(B,2),(A,3)]. The
                    // list keeps at most 10 pairs, with one per PLU.
                    state.copy(recentScans = updated)
                }

                // Refresh current list from DB to ensure accuracy
                refreshTallyData()
                // onAccepted runs only after the writes and the refresh launch, and never for a
                // dropped duplicate or a failed scan.
                onAccepted?.invoke()
            } catch (e: Exception) {
                Log.e("StockTake", "Error scanning product", e)
                // A thrown error clears isUpdating and shows the error, while the mutex is still
                // released in finally.
                _uiState.update { it.copy(isUpdating = false, showError = true) }
            } finally {
                scanMutex.unlock()
            }
        }
    }

    /**
     * Sets a PLU to an absolute count instead of adding one. It takes neither scanMutex nor the
     * debounce, and a count of zero or less removes the row instead of storing it.
     */
    fun onSetCount(plu: String, newCount: Int) {
        markAsModified()
        viewModelScope.launch {
            try {
                _uiState.update { it.copy(isUpdating = true) }
                
                // Get or create tally for this stocktake
                val existingTallies = tallyDao.getTalliesByStocktakeId(stocktakeId).firstOrNull()
                val tally = existingTallies?.firstOrNull() ?: run {
                    // Get stocktake data from cache first, fallback to database
                    val stocktake = _uiState.value.stocktake ?: stocktakeDao.getStocktakeById(stocktakeId)
                    if (stocktake == null) {
                        _uiState.update { it.copy(isUpdating = false, showError = true) }
                        return@launch
                    }
                    
                    val newTally = Tally(
                        stocktakeId = stocktakeId,
                        name = stocktake.name,
                        location = stocktake.location,
                        staffNames = stocktake.staffNames ?: "",
                        startDateTime = LocalDateTime.now(),
                        comment = stocktake.comment
                    )
                    val tallyId = tallyDao.insertTally(newTally)
                    newTally.copy(id = tallyId)
                }

                // Get existing scan tallies to check if PLU already exists
                val existingScanTallies = tallyDao.getScanTalliesByTallyId(tally.id)
                val existingTally = existingScanTallies.find { it.plu == plu }
                // oldCount is 0 when no row exists, which onUndo later reads as a signal to delete
                // the row.
                val oldCount = existingTally?.count ?: 0

                val scanTally = ScanTally(
                    tallyId = tally.id,
                    plu = plu,
                    count = newCount
                )

                // Row present and newCount above 0 updates; row present and newCount 0 or below
                // deletes; no row and newCount above 0 inserts; no row and newCount 0 or below
                // writes nothing, yet an undo entry is still pushed below.
                if (existingTally != null) {
                    if (newCount > 0) {
                        tallyDao.updateScanTally(scanTally)
                    } else {
                        // Count set to 0 or below, delete the record
                        tallyDao.deleteScanTally(scanTally)
                    }
                } else if (newCount > 0) {
                    tallyDao.insertScanTally(scanTally)
                }

                // Add to undo stack
                undoStack.add(ScanUndoEntry(
                    plu = plu,
                    oldCount = oldCount,
                    newCount = newCount,
                    isIncrement = false
                ))

                // Update UI state
                _uiState.update { 
                    it.copy(canUndo = true)
                }

                // Add to log
                val action = if (newCount > oldCount) "added ${newCount - oldCount}" else "removed ${oldCount - newCount}"
                // Example: 5 to 3 logs "removed 2" and 2 to 6 logs "added 4". Equal counts fall
                // into the else branch and log "removed 0".
                addLogEntry("Set count for $plu from $oldCount to $newCount ($action)")

                // Refresh current list from DB to ensure accuracy
                refreshTallyData()
            } catch (e: Exception) {
                Log.e("StockTake", "Error setting count", e)
                _uiState.update { it.copy(isUpdating = false, showError = true) }
            }
        }
    }

    /**
     * The entry is popped synchronously before the coroutine starts, so two quick taps undo two
     * different entries. Nothing happens when the stack is empty, and markAsModified is then not
     * called.
     */
    fun onUndo() {
        if (undoStack.isNotEmpty()) {
            val lastEntry = undoStack.removeAt(undoStack.lastIndex)
            markAsModified()
            viewModelScope.launch {
                try {
                    _uiState.update { it.copy(isUpdating = true) }
                    
                    // Get or create tally for this stocktake
                    val existingTallies = tallyDao.getTalliesByStocktakeId(stocktakeId).firstOrNull()
                    // A tally is created here too when none exists, so the undo writes always have
                    // a tally id.
                    val tally = existingTallies?.firstOrNull() ?: run {
                        // Get stocktake data from cache first, fallback to database
                        val stocktake = _uiState.value.stocktake ?: stocktakeDao.getStocktakeById(stocktakeId)
                        if (stocktake == null) {
                            _uiState.update { it.copy(isUpdating = false, showError = true) }
                            return@launch
                        }
                        
                        val newTally = Tally(
                            stocktakeId = stocktakeId,
                            name = stocktake.name,
                            location = stocktake.location,
                            staffNames = stocktake.staffNames ?: "",
                            startDateTime = LocalDateTime.now(),
                            comment = stocktake.comment
                        )
                        val tallyId = tallyDao.insertTally(newTally)
                        newTally.copy(id = tallyId)
                    }

                    // The row is rebuilt with the count recorded before the edit, keyed by this
                    // tally and the entry's PLU.
                    val scanTally = ScanTally(
                        tallyId = tally.id,
                        plu = lastEntry.plu,
                        count = lastEntry.oldCount
                    )

                    // Example: a scan from 4 to 5 is undone by updating back to 4, and a set count
                    // from 2 to 6 by inserting 2. Any edit that started from 0, such as a first
                    // scan from 0 to 1, is undone by deleting the row.
                    if (lastEntry.oldCount > 0) {
                        if (lastEntry.isIncrement) {
                            // This was a scan, undo by updating to oldCount
                            tallyDao.updateScanTally(scanTally)
                        } else {
                            // This was a set count, undo by writing oldCount back; a set count of 0
                            // deleted the row, so it is inserted (replacing any row still there)
                            tallyDao.insertScanTally(scanTally)
                        }
                    } else {
                        // oldCount was 0, delete the record
                        tallyDao.deleteScanTally(scanTally)
                    }

                    // Add to log
                    addLogEntry("Undo: ${lastEntry.plu} back to ${lastEntry.oldCount}")
                    
                    // Update UI state
                    _uiState.update { 
                        // canUndo is read from the stack after the pop, so it turns false once the
                        // last entry has been undone.
                        it.copy(canUndo = undoStack.isNotEmpty())
                    }
                    
                    // Refresh current list from DB to ensure accuracy
                    refreshTallyData()
                } catch (e: Exception) {
                    Log.e("StockTake", "Error undoing", e)
                    _uiState.update { it.copy(isUpdating = false, showError = true) }
                }
            }
        }
    }


    /**
     * Reads only the cached stocktake, so the result is null before loading finishes or after a
     * failed load.
     */
    fun getParentStocktakeId(): Long? {
        return _uiState.value.stocktake?.parentStocktakeId
    }

    /**
     * Queries only when the cached stocktake has a parent id, and the lookup passes the child's
     * own id, not parentStocktakeId.
     */
    suspend fun getParentStocktake(): net.braletec.app.stocktake.data.database.entities.Stocktake? {
        return if (_uiState.value.stocktake?.parentStocktakeId != null) {
            _uiState.value.stocktake?.let { stocktakeDao.getParentStocktake(it.id) }
        } else null
    }

    /**
     * The state is read before hasBeenModified is set, so the check sees the values as they were.
     * A flag is written only when there was an export, as loaded or since, and the stocktake is
     * not already flagged.
     */
    private fun markAsModified() {
        val current = _uiState.value
        _uiState.update { it.copy(hasBeenModified = true) }
        // If already exported before and currently not marked for re-export, mark needsReExport in DB
        if (current.exportedDateTimeOnLoad != null && current.stocktake?.needsReExport != true) {
            val stocktake = current.stocktake ?: return
            viewModelScope.launch {
                // The flag is kept in state too, so only the first edit after an export marks it.
                _uiState.update { it.copy(stocktake = it.stocktake?.copy(needsReExport = true), showReExportToast = true) }
                // This saves a copy of the snapshot taken at the start, so a field changed in
                // state after that snapshot is not part of this write.
                stocktakeDao.updateStocktake(stocktake.copy(needsReExport = true))
            }
        }
    }

    /**
     * The screen calls this after showing the re-export toast, so the same toast is not shown
     * again.
     */
    fun clearReExportToast() {
        _uiState.update { it.copy(showReExportToast = false) }
    }

    /**
     * Returns null when this export does not apply (no parent, or the parent's export mode is not
     * SMB_DEFAULT), a failure when something needed is missing or the write fails, and a success
     * message otherwise. The checks run in that order, so a missing config is reported only for
     * stocktakes that would export.
     */
    suspend fun exportToSmbIfNeeded(
        excelExporter: net.braletec.app.stocktake.util.ExcelExporter,
        smbConfig: net.braletec.app.stocktake.util.SmbClientManager.SmbConfig?,
        deviceName: String
    ): Result<String>? {
        val stocktake = _uiState.value.stocktake ?: return Result.failure(Exception("Stocktake not found"))
        if (stocktake.parentStocktakeId == null) return null
        val parent = stocktakeDao.getParentStocktake(stocktake.id) ?: return Result.failure(Exception("Parent stocktake not found"))
        if (parent.exportMode != net.braletec.app.stocktake.data.database.entities.ExportMode.SMB_DEFAULT) return null
        if (smbConfig == null) return Result.failure(Exception("SMB configuration not found in settings"))

        // The last argument is true only for a stocktake that was exported before and has been
        // flagged for re-export since.
        val byteArray = excelExporter.generateScanTallyExcelToByteArray(
            stocktake,
            _uiState.value.scanTallies,
            deviceName,
            stocktake.exportedDateTime != null && stocktake.needsReExport
        )

        val filename = excelExporter.generateFilename(stocktake.name, deviceName, "ScanTally", stocktake.tallyCount)
        val smbClient = net.braletec.app.stocktake.util.SmbClientManager()
        // The file goes to the parent's export subfolder instead of the base path in settings, and
        // the other connection fields are kept.
        val subfolderConfig = smbConfig.copy(basePath = parent.exportSubfolder)
        val err = smbClient.writeFile(subfolderConfig, filename, byteArray).exceptionOrNull()
        return if (err == null) {
            // onExportSuccess stamps the export in its own coroutine, so the stamp may still be
            // pending when this returns.
            onExportSuccess()
            Result.success("Exported to network: $filename")
        } else {
            Result.failure(Exception("Failed to export to network: ${err.message}", err))
        }
    }

    /**
     * Follows the same null, failure and success contract as exportToSmbIfNeeded, for parents
     * whose export mode is STOCK_TOOLS. It also needs the parent's server session id and a config
     * before it builds the payload from the cached rows.
     */
    suspend fun exportToStockToolsIfNeeded(
        config: net.braletec.app.stocktake.data.stocktools.StockToolsConfig?,
        uploadContext: net.braletec.app.stocktake.data.stocktools.StockToolsPayloadMapper.UploadContext
    ): Result<String>? {
        val stocktake = _uiState.value.stocktake ?: return Result.failure(Exception("Stocktake not found"))
        if (stocktake.parentStocktakeId == null) return null
        val parent = stocktakeDao.getParentStocktake(stocktake.id) ?: return Result.failure(Exception("Parent stocktake not found"))
        if (parent.exportMode != net.braletec.app.stocktake.data.database.entities.ExportMode.STOCK_TOOLS) return null

        val sessionId = parent.serverSessionId
            ?: return Result.failure(Exception("This stocktake is not linked to a Stock Tools session"))
        if (config == null) {
            return Result.failure(Exception("Stock Tools is not configured in Settings"))
        }

        val dto = net.braletec.app.stocktake.data.stocktools.StockToolsPayloadMapper.mapScan(
            stocktake,
            _uiState.value.scanTallies,
            uploadContext
        )
        val client = net.braletec.app.stocktake.data.stocktools.StockToolsApiClient()
        val result = client.uploadTally(config, sessionId, dto)
        val err = result.exceptionOrNull()
        return if (err == null) {
            onExportSuccess()
            Result.success("Uploaded to Stock Tools")
        } else {
            // The upload error is passed back unchanged, without an added message.
            Result.failure(err)
        }
    }

    /**
     * Stamps both exportedDateTime and exportedDateTimeOnLoad, so the next edit counts as coming
     * after an export and markAsModified flags it again. A failed database write is only logged,
     * and the state already updated stays as it is.
     */
    fun onExportSuccess() {
        viewModelScope.launch {
            try {
                val stocktake = _uiState.value.stocktake ?: return@launch
                val updatedStocktake = stocktake.copy(
                    exportedDateTime = java.time.LocalDateTime.now(),
                    needsReExport = false // Clear needs re-export flag after successful export
                )
                // Local state first, so a completion started right after keeps the export stamp
                _uiState.update { it.copy(
                    stocktake = updatedStocktake,
                    hasBeenModified = false,
                    exportedDateTimeOnLoad = java.time.LocalDateTime.now()
                ) }
                stocktakeDao.updateStocktake(updatedStocktake)
                Log.d("StockTake", "Updated exported date and cleared needsReExport for stocktake $stocktakeId")
            } catch (e: Exception) {
                Log.e("StockTake", "Error updating exported date", e)
            }
        }
    }

    /**
     * These handlers change only the cached stocktake, and nothing is saved until
     * onUpdateStocktake. A null stocktake stays null.
     */
    fun onNameChange(name: String) {
        _uiState.update { it.copy(stocktake = it.stocktake?.copy(name = name)) }
    }

    fun onLocationChange(location: String) {
        _uiState.update { it.copy(stocktake = it.stocktake?.copy(location = location)) }
    }

    fun onStaffNamesChange(staffNames: String) {
        _uiState.update { it.copy(stocktake = it.stocktake?.copy(staffNames = staffNames)) }
    }

    fun onPluChange(plu: String) {
        _uiState.update { it.copy(stocktake = it.stocktake?.copy(plu = plu)) }
    }

    fun onCommentChange(comment: String) {
        _uiState.update { it.copy(stocktake = it.stocktake?.copy(comment = comment)) }
    }

    /**
     * Saves the cached stocktake as edited, then calls markAsModified, which may save it once more
     * with needsReExport set.
     */
    fun onUpdateStocktake() {
        viewModelScope.launch {
            try {
                val stocktake = _uiState.value.stocktake ?: return@launch
                stocktakeDao.updateStocktake(stocktake)
                    markAsModified()
            } catch (e: Exception) {
                Log.e("StockTake", "Error updating stocktake", e)
                _uiState.update { it.copy(showError = true) }
            }
        }
    }

    /**
     * Sets endDateTime to now without exporting, and does nothing when no stocktake is loaded.
     */
    fun onCompleteTally() {
        viewModelScope.launch {
            try {
                val stocktake = _uiState.value.stocktake ?: return@launch
                val updatedStocktake = stocktake.copy(endDateTime = java.time.LocalDateTime.now())
                // State is updated before the write, so a write started next (export stamp) keeps it.
                _uiState.update { it.copy(stocktake = updatedStocktake) }
                stocktakeDao.updateStocktake(updatedStocktake)
            } catch (e: Exception) {
                Log.e("StockTake", "Error completing tally", e)
                _uiState.update { it.copy(showError = true) }
            }
        }
    }

    /**
     * The stocktake is marked complete only when the exporter returns a non-null result. A null
     * result or a thrown error goes to onError, and endDateTime is left unset.
     */
    fun onExportAndComplete(
        excelExporter: net.braletec.app.stocktake.util.ExcelExporter,
        deviceName: String, 
        exportLocationUri: android.net.Uri?,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val stocktake = _uiState.value.stocktake ?: run {
                    onError("Stocktake not found")
                    return@launch
                }

                // Export the stocktake
                val exportResult = excelExporter.exportScanTallyDirect(
                    stocktake = stocktake,
                    scanTallies = _uiState.value.scanTallies,
                    deviceName = deviceName,
                    exportLocationUri = exportLocationUri
                )

                // The exported rows are those held in state since the last refresh, not a fresh
                // read from the database.
                if (exportResult != null) {
                    // Update stocktake to mark as completed
                val updatedStocktake = stocktake.copy(endDateTime = java.time.LocalDateTime.now())
                _uiState.update { it.copy(stocktake = updatedStocktake) }
                // Completion is saved only after a non-null export result, and the export stamps
                // are left untouched here.
                stocktakeDao.updateStocktake(updatedStocktake)
                    // Notify caller
                    onSuccess()
                } else {
                    onError("Failed to export file")
                }
            } catch (e: Exception) {
                Log.e("StockTake", "Error exporting and completing tally", e)
                onError("Error: ${e.message ?: "Unknown error"}")
            }
        }
    }
}
