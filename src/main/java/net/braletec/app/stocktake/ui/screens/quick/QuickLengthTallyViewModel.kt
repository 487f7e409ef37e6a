/*
 * Keeps the state of one length tally stocktake: init loads the stocktake, rejects a missing one
 * or one of another tally type, and reads the saved counts once. Every count change, whether an
 * increment, a direct set or an undo, runs through setCount. setCount rewrites the in-memory list
 * at once and then queues a database write behind writeMutex, and pendingWrites and _isUpdating
 * tell when that queue is empty. Increments and sets push onto an in-memory undo stack, and all
 * three add a timestamped log line and call markAsModified. The export methods return null when
 * there is no parent stocktake or the parent uses another export mode.
 */
package net.braletec.app.stocktake.ui.screens.quick

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.braletec.app.stocktake.data.database.dao.StocktakeDao
import net.braletec.app.stocktake.data.database.dao.TallyDao
import net.braletec.app.stocktake.data.database.entities.ExportMode
import net.braletec.app.stocktake.data.database.entities.LengthExportStyle
import net.braletec.app.stocktake.data.database.entities.LengthTally
import net.braletec.app.stocktake.data.database.entities.Stocktake
import net.braletec.app.stocktake.data.database.entities.Tally
import net.braletec.app.stocktake.data.database.entities.TallyType
import net.braletec.app.stocktake.data.stocktools.StockToolsApiClient
import net.braletec.app.stocktake.data.stocktools.StockToolsConfig
import net.braletec.app.stocktake.data.stocktools.StockToolsPayloadMapper
import net.braletec.app.stocktake.util.ExcelExporter
import net.braletec.app.stocktake.util.SmbClientManager

/**
 * ViewModel for the length tally screens. The counts live in length_tallies under the one Tally
 * row of this stocktake; UI state is updated at once and the rows are written behind it in order.
 */
class QuickLengthTallyViewModel(
    private val stocktakeDao: StocktakeDao,
    internal val tallyDao: TallyDao,
    private val stocktakeId: Long
) : ViewModel() {

    /**
     * Changed only through update with copy, which applies atomically, so updates from the
     * launched coroutines each build on the latest state.
     */
    internal val _uiState = MutableStateFlow(QuickLengthTallyUiState())
    val uiState: StateFlow<QuickLengthTallyUiState> = _uiState.asStateFlow()

    // True while count writes are queued, so TallyListCollector does not replace the newer
    // in-memory counts with rows read before those writes landed.
    internal val _isUpdating = MutableStateFlow(false)
    /**
     * Count of launched writes not yet finished. setCount raises it before launching, and the
     * finally block lowers it even after a failed write, so three quick taps give 3 and
     * _isUpdating drops only when the third write ends.
     */
    private var pendingWrites = 0
    /**
     * Lets one count write run at a time; the Mutex is fair, so waiting writes get it in the order
     * they asked.
     */
    private val writeMutex = Mutex()
    /**
     * Id of this stocktake's Tally row, null until a count write finds or creates it; until then
     * in-memory rows carry 0 as their tally id.
     */
    private var tallyId: Long? = null

    /**
     * Entries for increments and sets, newest last; kept in memory only and with no size limit, so
     * undo history ends with this view model.
     */
    private val undoStack = mutableListOf<LengthUndoEntry>()

    /**
     * Log lines carry only the 24-hour time of day, for example 14:05:09.
     */
    private val dateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")

    init {
        viewModelScope.launch {
            try {
                val stocktake = stocktakeDao.getStocktakeById(stocktakeId)
                // A missing stocktake and one whose tallyType is not LENGTH both end loading with
                // showError, without storing the stocktake.
                if (stocktake == null || stocktake.tallyType != TallyType.LENGTH) {
                    Log.e("StockTake", "Length stocktake $stocktakeId not found or of another type")
                    _uiState.update { it.copy(showError = true) }
                    return@launch
                }
                // exportedDateTimeOnLoad tells markAsModified whether the stocktake had already
                // been exported before changes made on this screen.
                _uiState.update { it.copy(stocktake = stocktake, exportedDateTimeOnLoad = stocktake.exportedDateTime) }
            } catch (e: Exception) {
                Log.e("StockTake", "Error loading stocktake data", e)
                _uiState.update { it.copy(showError = true) }
            }
        }
        // Starts the count read without waiting for the stocktake check above, so counts load even
        // when that check fails.
        refreshTallyData()
    }

    /**
     * Lengths come from the same button values, so a small tolerance only absorbs float noise.
     */
    fun lengthsMatch(a: Double, b: Double): Boolean = abs(a - b) < 0.001

    /**
     * Zero when the length has no row, which matches setCount removing rows that reach zero.
     */
    private fun countOf(length: Double): Int =
        _uiState.value.tallies.find { lengthsMatch(it.length, length) }?.count ?: 0

    private fun addLogEntry(message: String) {
        val timestamp = LocalDateTime.now().format(dateTimeFormatter)
        _uiState.update { it.copy(logEntries = it.logEntries + "$timestamp - $message") }
    }

    /**
     * Adds one board of [length], or [customIncrement] boards (negative to take away) from the
     * custom value dialog. [consecutiveCount] is the press streak, shown in the log.
     */
    fun onIncrementLength(length: Double, consecutiveCount: Int = 1, customIncrement: Int? = null) {
        val previousCount = countOf(length)
        // A negative customIncrement can take the count to zero or below, and setCount then
        // removes the row. The undo entry still keeps the old count, so 3 with -5 gives -2, the
        // row goes, and undo brings back 3.
        val newCount = previousCount + (customIncrement ?: 1)
        undoStack.add(LengthUndoEntry(length, previousCount, newCount, isCustomValue = customIncrement != null))
        setCount(length, newCount)
        val label = String.format("%.1fm", length)
        addLogEntry(
            if (customIncrement != null) "$label ${if (customIncrement >= 0) "+" else ""}$customIncrement (total $newCount)"
            else "$label x$consecutiveCount (total $newCount)"
        )
        _uiState.update { it.copy(canUndo = true) }
        markAsModified()
    }

    /**
     * Sets the count of [length] to [count] outright, as from the table's count dialog.
     */
    fun onSetCount(length: Double, count: Int) {
        val previousCount = countOf(length)
        // An unchanged count returns early, so no undo entry, log line, write or re-export flag is
        // made.
        if (previousCount == count) return
        undoStack.add(LengthUndoEntry(length, previousCount, count))
        setCount(length, count)
        addLogEntry("${String.format("%.1fm", length)} set to $count")
        _uiState.update { it.copy(canUndo = true) }
        markAsModified()
    }

    /**
     * Restores the count from before the last change; the undo itself cannot be redone.
     */
    fun onUndo() {
        val entry = undoStack.removeLastOrNull() ?: return
        // A previousCount of 0 deletes the row again, which is how the first board of a length is
        // undone.
        setCount(entry.length, entry.previousCount)
        addLogEntry("Undo ${String.format("%.1fm", entry.length)}: ${entry.newCount} back to ${entry.previousCount}")
        // Stays true while older entries remain, so repeated undos walk back through every
        // recorded change.
        _uiState.update { it.copy(canUndo = undoStack.isNotEmpty()) }
        // An undo counts as a change too and can flag an exported stocktake for re-export.
        markAsModified()
    }

    /**
     * Clears the log only; counts and the undo stack stay.
     */
    fun onClearLog() {
        _uiState.update { it.copy(logEntries = emptyList()) }
    }

    /**
     * A count of zero removes the length's row.
     */
    private fun setCount(length: Double, newCount: Int) {
        // Within one update, drops any row within the match tolerance, adds the new count if it is
        // above zero, sorts the rows and recomputes totalLength. For example, 3 boards of 2.4 and
        // 2 of 3.6 give 7.2 + 7.2 = 14.4.
        _uiState.update { state ->
            val others = state.tallies.filterNot { lengthsMatch(it.length, length) }
            val tallies = (if (newCount > 0) others + LengthTally(tallyId ?: 0L, length, newCount) else others)
                .sortedWith(LengthTallyComparator())
            state.copy(tallies = tallies, totalLength = tallies.sumOf { it.length * it.count })
        }
        // Raised before the launch, so _isUpdating is already true before the write starts.
        pendingWrites++
        _isUpdating.value = true
        viewModelScope.launch {
            try {
                writeMutex.withLock {
                    // Resolved inside the lock, so once a write has stored tallyId, later writes
                    // reuse it instead of running ensureTally again.
                    val id = tallyId ?: ensureTally().also { tallyId = it }
                    if (newCount > 0) {
                        tallyDao.insertLengthTally(LengthTally(id, length, newCount))
                    } else {
                        // A count of zero or below deletes the stored row by tally id and length.
                        tallyDao.deleteLengthTallyByKey(id, length)
                    }
                }
            } catch (e: Exception) {
                Log.e("StockTake", "Error saving length tally", e)
                _uiState.update { it.copy(showError = true) }
            } finally {
                if (--pendingWrites == 0) _isUpdating.value = false
            }
        }
    }

    /**
     * One Tally per stocktake; it is made from the stocktake details on the first count.
     */
    private suspend fun ensureTally(): Long {
        // Takes the first emission of the tallies flow and reuses the first Tally in it when there
        // is one.
        tallyDao.getTalliesByStocktakeId(stocktakeId).firstOrNull()?.firstOrNull()?.let { return it.id }
        // Details come from the in-memory stocktake, so unsaved edits from the detail handlers go
        // into the new Tally. With no stocktake loaded, name and staffNames fall back to empty
        // strings.
        val stocktake = _uiState.value.stocktake
        return tallyDao.insertTally(
            Tally(
                stocktakeId = stocktakeId,
                name = stocktake?.name ?: "",
                location = stocktake?.location,
                staffNames = stocktake?.staffNames ?: "",
                startDateTime = LocalDateTime.now(),
                comment = stocktake?.comment,
                plu = stocktake?.plu
            )
        )
    }

    /**
     * Reloads the counts from the database through TallyListCollector.
     */
    fun refreshTallyData() {
        // Reads only the first emission and does not keep observing, so later database changes
        // need another call.
        viewModelScope.launch {
            try {
                tallyDao.getTalliesByStocktakeId(stocktakeId).firstOrNull()?.let {
                    TallyListCollector(this@QuickLengthTallyViewModel).emit(it)
                }
            } catch (e: Exception) {
                // Failures are only logged here; showError is not set.
                Log.e("StockTake", "Error refreshing length tallies", e)
            }
        }
    }

    /**
     * Marks the stocktake modified and, if it had been exported, flags it once for re-export.
     */
    private fun markAsModified() {
        // The snapshot taken before the update decides the re-export check below.
        val state = _uiState.value
        _uiState.update { it.copy(hasBeenModified = true) }
        val stocktake = state.stocktake ?: return
        // Flags only when the stocktake was exported before this screen opened or during this
        // session, and is not already flagged. The flagged copy stored next makes later calls skip
        // this step.
        if (state.exportedDateTimeOnLoad != null && !stocktake.needsReExport) {
            val flagged = stocktake.copy(needsReExport = true)
            _uiState.update { it.copy(stocktake = flagged) }
            viewModelScope.launch {
                stocktakeDao.updateStocktake(flagged)
                // The toast flag is set only after the flagged stocktake is saved.
                _uiState.update { it.copy(showReExportToast = true) }
            }
        }
    }

    /**
     * Resets the toast flag that markAsModified sets.
     */
    fun clearReExportToast() {
        _uiState.update { it.copy(showReExportToast = false) }
    }

    // Detail edits change UI state only; onUpdateStocktake saves them.
    fun onNameChange(name: String) {
        // With no stocktake loaded, the safe call keeps it null and the edit is dropped; the same
        // holds for the other detail handlers.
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

    fun onUpdateStocktake() {
        // Saves the whole in-memory stocktake, including every detail edit since load; nothing
        // happens without a loaded stocktake.
        val stocktake = _uiState.value.stocktake ?: return
        viewModelScope.launch {
            try {
                stocktakeDao.updateStocktake(stocktake)
                addLogEntry("Updated stocktake details")
                // Marks the stocktake modified only after the save succeeds.
                markAsModified()
            } catch (e: Exception) {
                Log.e("StockTake", "Error updating stocktake", e)
                _uiState.update { it.copy(showError = true) }
            }
        }
    }

    fun onCompleteTally() {
        // The end time goes into state first and is then saved; a failed save still leaves it
        // shown on screen.
        val stocktake = _uiState.value.stocktake?.copy(endDateTime = LocalDateTime.now()) ?: return
        _uiState.update { it.copy(stocktake = stocktake) }
        viewModelScope.launch {
            try {
                stocktakeDao.updateStocktake(stocktake)
            } catch (e: Exception) {
                Log.e("StockTake", "Error completing tally", e)
                _uiState.update { it.copy(showError = true) }
            }
        }
    }

    /**
     * Stamps the export time and clears the re-export flag.
     */
    fun onExportSuccess() {
        val now = LocalDateTime.now()
        // The same instant goes into exportedDateTime and exportedDateTimeOnLoad, so the next
        // change flags re-export again.
        val stocktake = _uiState.value.stocktake?.copy(exportedDateTime = now, needsReExport = false) ?: return
        _uiState.update { it.copy(stocktake = stocktake, hasBeenModified = false, exportedDateTimeOnLoad = now) }
        viewModelScope.launch {
            try {
                stocktakeDao.updateStocktake(stocktake)
            } catch (e: Exception) {
                // Failures here are only logged.
                Log.e("StockTake", "Error updating exported date", e)
            }
        }
    }

    suspend fun getParentStocktake(): Stocktake? {
        val stocktake = _uiState.value.stocktake ?: return null
        // A stocktake without parentStocktakeId returns null before any database read.
        if (stocktake.parentStocktakeId == null) return null
        return stocktakeDao.getParentStocktake(stocktake.id)
    }

    /**
     * Writes the tally to the parent's SMB folder when the parent is in SMB_DEFAULT mode.
     * Returns null when no network export applies.
     */
    suspend fun exportToSmbIfNeeded(
        excelExporter: ExcelExporter,
        smbConfig: SmbClientManager.SmbConfig?,
        deviceName: String,
        exportStyle: LengthExportStyle
    ): Result<String>? {
        // Returns failure when no stocktake is loaded, the parent is missing or the SMB settings
        // are absent. Returns null when there is no parent or the parent uses another export mode.
        val stocktake = _uiState.value.stocktake ?: return Result.failure(Exception("Stocktake not found"))
        if (stocktake.parentStocktakeId == null) return null
        val parent = stocktakeDao.getParentStocktake(stocktake.id)
            ?: return Result.failure(Exception("Parent stocktake not found"))
        if (parent.exportMode != ExportMode.SMB_DEFAULT) return null
        if (smbConfig == null) return Result.failure(Exception("SMB configuration not found in settings"))

        // isUpdate is true only for a stocktake that was exported before and has since been
        // flagged for re-export.
        val fileBytes = excelExporter.generateLengthTallyExcelToByteArray(
            stocktake = stocktake,
            tallies = _uiState.value.tallies,
            exportStyle = exportStyle,
            deviceName = deviceName,
            isUpdate = stocktake.exportedDateTime != null && stocktake.needsReExport
        )
        val fileName = excelExporter.generateFilename(stocktake.name, deviceName, "LengthTally", stocktake.tallyCount)
        // The settings' base path is replaced by the parent's exportSubfolder. On success,
        // onExportSuccess stamps the stocktake before the message is returned; failures are
        // wrapped with a network message.
        return SmbClientManager().writeFile(smbConfig.copy(basePath = parent.exportSubfolder), fileName, fileBytes).fold(
            onSuccess = {
                onExportSuccess()
                Result.success("Exported to network: $fileName")
            },
            onFailure = { e -> Result.failure(Exception("Failed to export to network: ${e.message}", e)) }
        )
    }

    /**
     * Uploads the tally to the parent's Stock Tools session when the parent is in STOCK_TOOLS
     * mode. Returns null when no upload applies.
     */
    suspend fun exportToStockToolsIfNeeded(
        config: StockToolsConfig?,
        uploadContext: StockToolsPayloadMapper.UploadContext
    ): Result<String>? {
        val stocktake = _uiState.value.stocktake ?: return Result.failure(Exception("Stocktake not found"))
        if (stocktake.parentStocktakeId == null) return null
        val parent = stocktakeDao.getParentStocktake(stocktake.id)
            ?: return Result.failure(Exception("Parent stocktake not found"))
        if (parent.exportMode != ExportMode.STOCK_TOOLS) return null
        // The parent's session link is checked before the local config, so an unlinked parent
        // reports that first even when nothing is configured.
        val sessionId = parent.serverSessionId
            ?: return Result.failure(Exception("This stocktake is not linked to a Stock Tools session"))
        if (config == null) return Result.failure(Exception("Stock Tools is not configured in Settings"))

        val payload = StockToolsPayloadMapper.mapLength(stocktake, _uiState.value.tallies, uploadContext)
        // Unlike the SMB export, upload failures are passed on unwrapped.
        return StockToolsApiClient().uploadTally(config, sessionId, payload).fold(
            onSuccess = {
                onExportSuccess()
                Result.success("Uploaded to Stock Tools")
            },
            onFailure = { e -> Result.failure(e) }
        )
    }
}
