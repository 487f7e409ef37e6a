/*
 * Holds the screen state for counting packs in one stocktake and writes every change through
 * StocktakeDao. On creation it loads the stocktake and keeps the pack list in step with the DAO's
 * pack-tally flow. A form state (newPack) feeds adding or editing a PackTally, and the count text
 * is turned into a number by a small multiplication parser. Edits first pass through
 * markAsModified, which flags a stocktake that was already exported as needing re-export.
 * Successful SMB or Stock Tools exports call onExportSuccess, which stamps the export time and
 * clears that flag. All of this shares one MutableStateFlow, and each handler replaces it with a
 * copy.
 */
package net.braletec.app.stocktake.ui.screens.quick

import android.net.Uri
import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import java.time.LocalDateTime

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import net.braletec.app.stocktake.data.database.dao.StocktakeDao
import net.braletec.app.stocktake.data.database.entities.ExportMode
import net.braletec.app.stocktake.data.database.entities.PackExportStyle
import net.braletec.app.stocktake.data.database.entities.PackTally
import net.braletec.app.stocktake.data.database.entities.Stocktake
import net.braletec.app.stocktake.data.stocktools.StockToolsApiClient
import net.braletec.app.stocktake.data.stocktools.StockToolsConfig
import net.braletec.app.stocktake.data.stocktools.StockToolsPayloadMapper
import net.braletec.app.stocktake.util.ExcelExporter
import net.braletec.app.stocktake.util.SmbClientManager

/**
 * A stocktakeId of 0 is treated as "no stocktake": nothing is loaded and the state starts in
 * error.
 */
class QuickPackTallyViewModel(
    private val stocktakeDao: StocktakeDao,
    private val stocktakeId: Long
) : ViewModel() {

    /**
     * Single source of truth for the screen. Handlers never mutate it in place; they copy the
     * current value and assign or update it.
     */
    private val _uiState = MutableStateFlow(QuickPackTallyUiState())
    val uiState: StateFlow<QuickPackTallyUiState> = _uiState.asStateFlow()

    init {
        // Load stocktake if ID provided
        if (stocktakeId != 0L) {
            // Loading the stocktake and collecting packs run as separate coroutines, so packs may
            // arrive before the stocktake and the stocktake may still be null when a handler runs.
            viewModelScope.launch {
                try {
                    val loadedStocktake = stocktakeDao.getStocktakeById(stocktakeId)
                    if (loadedStocktake != null) {
                        _uiState.value = _uiState.value.copy(
                            stocktake = loadedStocktake,
                            exportedDateTimeOnLoad = loadedStocktake.exportedDateTime
                        )
                    } else {
                        _uiState.value = _uiState.value.copy(hasError = true)
                    }
                } catch (e: Exception) {
                    _uiState.value = _uiState.value.copy(hasError = true)
                }
            }

            // Collect pack tallies
            viewModelScope.launch {
                try {
                    // collect suspends for as long as the ViewModel lives, which is why it needs
                    // its own launch. Every insert, update or delete of this stocktake's tallies
                    // re-emits here and replaces the packs list, so the add, delete and copy
                    // handlers never touch packs themselves.
                    stocktakeDao.getPackTalliesByStocktakeId(stocktakeId).collect { packList ->
                        _uiState.value = _uiState.value.copy(packs = packList)
                    }
                } catch (e: Exception) {
                    _uiState.value = _uiState.value.copy(hasError = true)
                }
            }
        } else {
            _uiState.value = _uiState.value.copy(hasError = true)
        }
    }

    fun onProductNameChange(name: String) {
        _uiState.value = _uiState.value.copy(
            newPack = _uiState.value.newPack.copy(productName = name)
        )
    }

    fun onPackNameChange(name: String) {
        _uiState.value = _uiState.value.copy(
            newPack = _uiState.value.newPack.copy(packName = name)
        )
    }

    fun onPluChange(plu: String) {
        _uiState.value = _uiState.value.copy(
            newPack = _uiState.value.newPack.copy(plu = plu)
        )
    }

    fun onCommentChange(comment: String) {
        _uiState.value = _uiState.value.copy(
            newPack = _uiState.value.newPack.copy(comment = comment)
        )
    }

    /**
     * Accepts a plain number or factors joined by "*". For example, "16*2" splits into "16" and
     * "2", and the result is 1.0 × 16 × 2 = 32.0. Any part that is not numeric makes the whole
     * input invalid: "16*" leaves an empty second part, so the result is null. An empty string
     * without "*" also yields null.
     */
    private fun evaluateCount(input: String): Double? {
        // Handle multiplication expression like "16*2"
        return if (input.contains("*")) {
            val parts = input.split("*")
            if (parts.isNotEmpty()) {
                var result = 1.0
                for (part in parts) {
                    // The elvis return exits evaluateCount itself, not just the loop, so one bad
                    // factor discards the whole expression.
                    val value = part.trim().toDoubleOrNull() ?: return null
                    result *= value
                }
                result
            } else {
                null
            }
        } else {
            input.toDoubleOrNull()
        }
    }

    fun onTotalCountChange(count: String) {
        // Clears the computed preview so an outdated result is not shown while the text is being
        // typed.
        _uiState.value = _uiState.value.copy(
            newPack = _uiState.value.newPack.copy(
                totalCount = count,
                countResult = null
            )
        )
    }

    fun onCountFocusChange(hasFocus: Boolean) {
        val currentPack = _uiState.value.newPack
        // The preview is computed only when the field loses focus and holds text. For example,
        // "16*2" shows "32.0". String.format uses the default locale, so the decimal separator
        // follows the device. Unparseable text, or regaining focus, leaves the preview null.
        val formatted = if (!hasFocus && currentPack.totalCount.isNotEmpty()) {
            val value = evaluateCount(currentPack.totalCount)
            value?.let { String.format("%.1f", it) }
        } else null

        _uiState.value = _uiState.value.copy(
            newPack = currentPack.copy(
                hasFocus = hasFocus,
                countResult = formatted
            )
        )
    }

    /**
     * markAsModified runs before validation, so even an add rejected below counts as a
     * modification and can trigger the re-export prompt.
     */
    fun onAddPack() {
        // Mark as modified and handle re-export prompt if needed
        markAsModified()

        val pack = _uiState.value.newPack

        // Product, pack name and PLU must be non-blank, and the count must parse. An empty count
        // parses to null and is rejected with hasError.
        if (pack.productName.isNotBlank() && pack.packName.isNotBlank() && pack.plu.isNotBlank()) {
            val parsedTotal = evaluateCount(pack.totalCount)

            if (parsedTotal == null) {
                _uiState.value = _uiState.value.copy(hasError = true)
                return
            }

            // The form resets only after the insert returns. The new row then reaches the list
            // through the collector started in init.
            viewModelScope.launch {
                val packTally = PackTally(
                    stocktakeId = stocktakeId,
                    packName = pack.packName,
                    productName = pack.productName,
                    plu = pack.plu,
                    comment = pack.comment.ifBlank { null },
                    totalCount = parsedTotal,
                    createdAt = LocalDateTime.now()
                )
                stocktakeDao.insertPackTally(packTally)

                // Reset form
                _uiState.value = _uiState.value.copy(
                    newPack = NewPackState()
                )
            }
        } else {
            _uiState.value = _uiState.value.copy(hasError = true)
        }
    }

    /**
     * The removal shows up in packs through the init collector. No local list edit is needed.
     */
    fun onDeletePack(pack: PackTally) {
        // Mark as modified and handle re-export prompt if needed
        markAsModified()

        viewModelScope.launch {
            stocktakeDao.deletePackTally(pack)
        }
    }

    /**
     * Resets id to 0 and restamps createdAt, so the copy is inserted as a new tally like one built
     * in onAddPack. Unlike add, delete and update, copying does not call markAsModified.
     */
    fun onCopyPack(pack: PackTally) {
        viewModelScope.launch {
            val copiedPack = pack.copy(
                id = 0,
                createdAt = LocalDateTime.now()
            )
            stocktakeDao.insertPackTally(copiedPack)
        }
    }

    fun onDismissError() {
        _uiState.update { it.copy(hasError = false) }
    }

    /**
     * Updates the stocktake exported timestamp after successful export
     * Clears the needsReExport flag
     */
    fun onExportSuccess() {
        // Stamps the held stocktake and the database with the current export time. It also resets
        // exportedDateTimeOnLoad so a later edit prompts for re-export again. Failures here are
        // only logged.
        viewModelScope.launch {
            try {
                val currentStocktake = _uiState.value.stocktake
                if (currentStocktake != null) {
                    val updatedStocktake = currentStocktake.copy(
                        exportedDateTime = LocalDateTime.now(),
                        needsReExport = false
                    )
                    // Update state to reflect the new exported timestamp and clear modified flag,
                    // before the write, so a completion or edit written next keeps the stamp
                    _uiState.value = _uiState.value.copy(
                        stocktake = updatedStocktake,
                        exportedDateTimeOnLoad = LocalDateTime.now(),
                        isModified = false
                    )
                    stocktakeDao.updateStocktake(updatedStocktake)
                    Log.d("StockTake", "Updated exported date and cleared needsReExport for stocktake $stocktakeId")
                }
            } catch (e: Exception) {
                Log.e("StockTake", "Error updating exported date", e)
                // Don't show error to user
            }
        }
    }

    /**
     * Refreshes pack tally data from database
     */
    fun refreshPackData() {
        viewModelScope.launch {
            try {
                // Takes a single emission from the tallies flow as a snapshot. The init collector
                // keeps running, so its next emission will replace this value again.
                val refreshedSessions = stocktakeDao.getPackTalliesByStocktakeId(stocktakeId)
                    .firstOrNull() ?: emptyList()

                _uiState.update { it.copy(packs = refreshedSessions) }
                Log.d("StockTake", "Refreshed pack data: ${refreshedSessions.size} packs")
            } catch (e: Exception) {
                Log.e("StockTake", "Error refreshing pack data", e)
            }
        }
    }

    /**
     * Fills the form from an existing tally and enters edit mode through editingPack. A total of
     * 0.0 is shown as empty, and other totals use toString, so 32.0 becomes "32.0".
     */
    fun onEditPack(pack: PackTally) {
        _uiState.value = _uiState.value.copy(
            newPack = NewPackState(
                productName = pack.productName,
                packName = pack.packName,
                plu = pack.plu,
                comment = pack.comment ?: "",
                totalCount = pack.totalCount.let { if (it == 0.0) "" else it.toString() }
            ),
            editingPack = pack
        )
    }

    /**
     * Like onAddPack, this marks the session modified before any check. If no pack is being
     * edited, it then returns silently.
     */
    fun onUpdatePack() {
        // Mark as modified and handle re-export prompt if needed
        markAsModified()

        val pack = _uiState.value.newPack
        val editingPack = _uiState.value.editingPack ?: return

        if (pack.productName.isNotBlank() && pack.packName.isNotBlank() && pack.plu.isNotBlank()) {
            val parsedTotal = evaluateCount(pack.totalCount)

            if (parsedTotal == null) {
                _uiState.value = _uiState.value.copy(hasError = true)
                return
            }

            viewModelScope.launch {
                // Copying editingPack keeps its id, stocktakeId and createdAt, so the existing row
                // is updated rather than a new one being created.
                val updatedPack = editingPack.copy(
                    packName = pack.packName,
                    productName = pack.productName,
                    plu = pack.plu,
                    comment = pack.comment.ifBlank { null },
                    totalCount = parsedTotal
                )

                stocktakeDao.updatePackTally(updatedPack)

                // Reset form and exit edit mode
                _uiState.value = _uiState.value.copy(
                    newPack = NewPackState(),
                    editingPack = null
                )
            }
        } else {
            _uiState.value = _uiState.value.copy(hasError = true)
        }
    }

    fun onCancelEdit() {
        _uiState.value = _uiState.value.copy(
            newPack = NewPackState(),
            editingPack = null
        )
    }

    /**
     * Records the end time in memory before the write. A database failure surfaces through
     * hasError. Completing does not mark the session modified.
     */
    fun onCompleteTally() {
        viewModelScope.launch {
            try {
                val currentStocktake = _uiState.value.stocktake
                if (currentStocktake != null) {
                    val updatedStocktake = currentStocktake.copy(
                        endDateTime = LocalDateTime.now()
                    )
                    _uiState.update { it.copy(stocktake = updatedStocktake) }
                    stocktakeDao.updateStocktake(updatedStocktake)
                }
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(hasError = true)
            }
        }
    }

    // Stocktake metadata editing functions

    fun onStocktakeNameChange(name: String) {
        // These metadata handlers change only the held stocktake. They do nothing while it is
        // null, and nothing reaches the database until onUpdateStocktake writes it.
        _uiState.update { state ->
            state.copy(stocktake = state.stocktake?.copy(name = name))
        }
    }

    fun onStocktakeLocationChange(location: String) {
        _uiState.update { state ->
            state.copy(stocktake = state.stocktake?.copy(location = location))
        }
    }

    fun onStocktakeStaffNamesChange(staffNames: String) {
        _uiState.update { state ->
            state.copy(stocktake = state.stocktake?.copy(staffNames = staffNames))
        }
    }

    fun onStocktakePluChange(plu: String) {
        _uiState.update { state ->
            state.copy(stocktake = state.stocktake?.copy(plu = plu))
        }
    }

    fun onStocktakeCommentChange(comment: String) {
        _uiState.update { state ->
            state.copy(stocktake = state.stocktake?.copy(comment = comment))
        }
    }

    /**
     * Writes the whole held stocktake, including any unsaved metadata edits and a needsReExport
     * flag just set by markAsModified.
     */
    fun onUpdateStocktake() {
        // Mark as modified and handle re-export prompt if needed
        markAsModified()

        viewModelScope.launch {
            try {
                val stocktake = _uiState.value.stocktake
                if (stocktake != null) {
                    stocktakeDao.updateStocktake(stocktake)
                }
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(hasError = true)
            }
        }
    }

    /**
     * Marks the current session as modified and handles re-export logic
     * Shows re-export toast if session was previously exported and not yet prompted
     */
    private fun markAsModified() {
        // The snapshot is taken before isModified is set. The condition below reads this snapshot,
        // not the updated state.
        val currentState = _uiState.value

        // Mark as modified
        _uiState.value = currentState.copy(isModified = true)

        // If session was previously exported and we haven't prompted yet
        if (currentState.exportedDateTimeOnLoad != null &&
            currentState.stocktake != null &&
            !currentState.stocktake.needsReExport) {

            // Built from the snapshot, so the database row written below carries the flag on top
            // of the stocktake as it was before this edit.
            val updatedStocktake = currentState.stocktake.copy(needsReExport = true)
            // The held stocktake gets the flag too, so a details save written next keeps it.
            _uiState.update { it.copy(stocktake = it.stocktake?.copy(needsReExport = true)) }
            viewModelScope.launch {
                // Update the database and show toast
                stocktakeDao.updateStocktake(updatedStocktake)

                // Set UI state to show re-export toast
                _uiState.value = _uiState.value.copy(
                    showReExportToast = true
                )
            }
        }
    }

    /**
     * Clears the re-export toast display flag
     */
    fun clearReExportToast() {
        _uiState.value = _uiState.value.copy(showReExportToast = false)
    }

    /**
     * Returns null until the stocktake has loaded, and also for a stocktake that has no parent.
     */
    fun getParentStocktakeId(): Long? = uiState.value.stocktake?.parentStocktakeId

    suspend fun getParentStocktake(): Stocktake? {
        val childStocktake = uiState.value.stocktake ?: return null
        if (childStocktake.parentStocktakeId == null) return null

        // The lookup goes by the child's own id, not by parentStocktakeId.
        return stocktakeDao.getParentStocktake(childStocktake.id)
    }

    /**
     * Exports to SMB automatically if parent has SMB_DEFAULT export mode
     * Returns null if no auto-export should happen (not a child or not SMB_DEFAULT mode)
     * Returns Result with success/error message otherwise
     */
    suspend fun exportToSmbIfNeeded(
        excelExporter: ExcelExporter,
        smbConfig: SmbClientManager.SmbConfig?,
        deviceName: String,
        exportStyle: PackExportStyle
    ): Result<String>? {
        // Outcomes are checked in order. A missing stocktake is a failure. No parent returns null.
        // A missing parent row is a failure. A parent mode other than SMB_DEFAULT returns null. A
        // missing SMB config is a failure. Only after all these does the write happen.
        val childStocktake = _uiState.value.stocktake ?: return Result.failure(Exception("Stocktake not found"))

        // Not a child stocktake - don't auto-export
        if (childStocktake.parentStocktakeId == null) return null

        // Get parent stocktake
        val parentStocktake = stocktakeDao.getParentStocktake(childStocktake.id)
            ?: return Result.failure(Exception("Parent stocktake not found"))

        // Check if parent has SMB_DEFAULT export mode
        if (parentStocktake.exportMode != net.braletec.app.stocktake.data.database.entities.ExportMode.SMB_DEFAULT) {
            return null // Not SMB_DEFAULT mode, don't auto-export
        }

        // Check if SMB is configured
        if (smbConfig == null) {
            return Result.failure(Exception("SMB configuration not found in settings"))
        }

        // Export to SMB
        val updateMode = childStocktake.exportedDateTime != null && childStocktake.needsReExport
        val fileBytes = excelExporter.generatePackTallyExcelToByteArray(
            stocktake = childStocktake,
            packs = _uiState.value.packs,
            exportStyle = exportStyle,
            deviceName = deviceName,
            isUpdate = updateMode
        )

        val fileName = excelExporter.generateFilename(childStocktake.name, deviceName, "PackTally", childStocktake.tallyCount)
        val smbManager = SmbClientManager()
        // The file is written under the parent's exportSubfolder instead of the configured base
        // path.
        val updatedConfig = smbConfig.copy(basePath = parentStocktake.exportSubfolder)

        val smbResult = smbManager.writeFile(
            config = updatedConfig,
            filePath = fileName,
            content = fileBytes
        )

        // onExportSuccess launches its own coroutine, so the export stamp may be saved after this
        // function has already returned success.
        return smbResult.fold(
            onSuccess = {
                // Update exported date and clear re-export flag
                onExportSuccess()
                Result.success("Exported to network: $fileName")
            },
            onFailure = { e ->
                Result.failure(Exception("Failed to export to network: ${e.message}", e))
            }
        )
    }

    /**
     * Push the tally/pack to Stock Tools if parent has STOCK_TOOLS export mode.
     * Returns null if not a child stocktake or not STOCK_TOOLS mode.
     */
    suspend fun exportToStockToolsIfNeeded(
        config: StockToolsConfig?,
        uploadContext: StockToolsPayloadMapper.UploadContext,
    ): Result<String>? {
        // Uses the same gate order as the SMB export. The parent must also carry a
        // serverSessionId, the session the tally is uploaded into.
        val childStocktake = _uiState.value.stocktake
            ?: return Result.failure(Exception("Stocktake not found"))

        if (childStocktake.parentStocktakeId == null) return null

        val parent = stocktakeDao.getParentStocktake(childStocktake.id)
            ?: return Result.failure(Exception("Parent stocktake not found"))

        if (parent.exportMode != ExportMode.STOCK_TOOLS) return null

        val serverSessionId = parent.serverSessionId
            ?: return Result.failure(Exception("This stocktake is not linked to a Stock Tools session"))

        if (config == null) {
            return Result.failure(Exception("Stock Tools is not configured in Settings"))
        }

        // The payload is built from the full current pack list, not just the changed packs.
        val payload = StockToolsPayloadMapper.mapPack(
            stocktake = childStocktake,
            packTallies = _uiState.value.packs,
            context = uploadContext,
        )

        val apiResult = StockToolsApiClient().uploadTally(
            config = config,
            sessionId = serverSessionId,
            payload = payload,
        )

        // Upload errors are passed through unchanged, without the wrapping message the SMB path
        // adds.
        return apiResult.fold(
            onSuccess = {
                onExportSuccess()
                Result.success("Uploaded to Stock Tools")
            },
            onFailure = { e -> Result.failure(e) },
        )
    }

    /**
     * Callbacks run inside viewModelScope, which is the main dispatcher on Android. The end time
     * is set only after exportPackTallyDirect returns a non-null path. This path does not call
     * onExportSuccess, so exportedDateTime and needsReExport are left as they were.
     */
    fun onExportAndComplete(
        excelExporter: ExcelExporter,
        exportStyle: net.braletec.app.stocktake.data.database.entities.PackExportStyle,
        deviceName: String,
        exportLocationUri: android.net.Uri?,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val currentStocktake = _uiState.value.stocktake
                if (currentStocktake == null) {
                    onError("Stocktake not found")
                    return@launch
                }

                // Export first
                val filePath = excelExporter.exportPackTallyDirect(
                    stocktake = currentStocktake,
                    packs = _uiState.value.packs,
                    exportStyle = exportStyle,
                    deviceName = deviceName,
                    exportLocationUri = exportLocationUri
                )

                if (filePath == null) {
                    onError("Failed to export file")
                    return@launch
                }

                // Only complete if export succeeded
                val updatedStocktake = currentStocktake.copy(
                    endDateTime = java.time.LocalDateTime.now()
                )
                _uiState.update { it.copy(stocktake = updatedStocktake) }
                stocktakeDao.updateStocktake(updatedStocktake)

                onSuccess()

            } catch (e: Exception) {
                // Any exception from the exporter or the DAO lands here. It is logged and reported
                // through onError, so onSuccess is never called.
                android.util.Log.e("StockTake", "Error exporting and completing tally", e)
                onError("Error: ${e.message ?: "Unknown error"}")
            }
        }
    }
}
