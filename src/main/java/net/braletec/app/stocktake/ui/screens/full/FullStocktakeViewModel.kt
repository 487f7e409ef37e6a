/*
 * Runs the screen for a FULL stocktake, which is a parent that holds child tallies of the COUNT,
 * LENGTH, PACK and SCAN types. At start-up it reads the parent by the id in saved state, then
 * collects the DAO's child list and turns each child into a StocktakeWithTotals with totals for
 * its type and a blank-PLU flag. All screen state lives in one MutableStateFlow, and every handler
 * replaces it with copy(); filtering and selection read that state synchronously. Every export
 * path shares exportJob, so starting one cancels the one before. Each path first checks the
 * parent's exportMode: SMB_DEFAULT writes spreadsheet or JSON files over SMB, and STOCK_TOOLS
 * uploads each child through StockToolsApiClient. Outcomes are reported through errorMessage and
 * successMessage, which the UI resets with the clear methods.
 */
package net.braletec.app.stocktake.ui.screens.full

import android.content.Context
import android.provider.Settings
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDateTime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import net.braletec.app.stocktake.data.database.dao.StocktakeDao
import net.braletec.app.stocktake.data.database.dao.TallyDao
import net.braletec.app.stocktake.data.database.entities.ExportMode
import net.braletec.app.stocktake.data.database.entities.Stocktake
import net.braletec.app.stocktake.data.database.entities.TallyType
import net.braletec.app.stocktake.data.stocktools.StockToolsApiClient
import net.braletec.app.stocktake.data.stocktools.StockToolsConfig
import net.braletec.app.stocktake.data.stocktools.StockToolsPayloadMapper
import net.braletec.app.stocktake.data.stocktools.StockToolsTallyPayload
import net.braletec.app.stocktake.ui.screens.main.StocktakeWithTotals
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel
import net.braletec.app.stocktake.util.ExcelExporter
import net.braletec.app.stocktake.util.SmbClientManager
import net.braletec.app.stocktake.util.export.ConsolidatedAggregateResult
import net.braletec.app.stocktake.util.export.ConsolidatedExportAggregator
import net.braletec.app.stocktake.util.export.ConsolidatedJsonExporter

/**
 * The two DAOs serve the direct reads and updates here, and they are also passed into each
 * ConsolidatedExportAggregator that the consolidated exports create.
 */
class FullStocktakeViewModel(
    internal val stocktakeDao: StocktakeDao,
    private val tallyDao: TallyDao,
    savedStateHandle: SavedStateHandle
) : ViewModel() {

    /**
     * A missing saved-state key falls back to 0L, which init treats as invalid: it raises the
     * error flag without querying the database.
     */
    private val stocktakeId: Long = savedStateHandle.get<Long>("stocktakeId") ?: 0L

    /**
     * This is the single holder of screen state. Most handlers change it through update, which is
     * an atomic read-modify-write, while init and a few others assign value directly.
     */
    internal val _uiState = MutableStateFlow(FullStocktakeUiState())
    val uiState: StateFlow<FullStocktakeUiState> = _uiState.asStateFlow()

    // Job reference for export cancellation
    private var exportJob: Job? = null

    /**
     * Runs once for each ViewModel. An id of 0, a missing record, a record whose type is not FULL,
     * or a thrown exception all end in hasError = true and leave stocktake null.
     */
    init {
        if (stocktakeId != 0L) {
            viewModelScope.launch {
                try {
                    val stocktake = stocktakeDao.getStocktakeById(stocktakeId)
                    if (stocktake?.tallyType == TallyType.FULL) {
                        _uiState.value = _uiState.value.copy(stocktake = stocktake)
                        // loadChildStocktakes suspends inside collect until the child flow ends,
                        // so this coroutine does nothing after it and the list keeps refreshing
                        // while the ViewModel scope lives.
                        loadChildStocktakes(stocktakeId)
                    } else {
                        _uiState.value = _uiState.value.copy(hasError = true)
                    }
                } catch (e: Exception) {
                    _uiState.value = _uiState.value.copy(hasError = true)
                }
            }
        } else {
            _uiState.value = _uiState.value.copy(hasError = true)
        }
    }

    /**
     * Each emission rebuilds every child's totals and replaces childStocktakesWithTotals as a
     * whole. catch swallows only upstream flow errors. An exception thrown while building totals
     * leaves collect, lands in the empty outer catch, and ends collection, so the last list shown
     * stays in place.
     */
    private suspend fun loadChildStocktakes(parentId: Long) {
        try {
            stocktakeDao.getChildStocktakes(parentId)
                .catch { }
                .collect { stocktakes ->
                    val withTotals = stocktakes.map { stocktake ->
                        buildChildWithTotals(stocktake)
                    }
                    _uiState.value = _uiState.value.copy(childStocktakesWithTotals = withTotals)
                }
        } catch (e: Exception) {
        }
    }

    /**
     * Chooses the aggregate that fits the child's type: COUNT and SCAN fill totalCount, LENGTH
     * fills totalLength, PACK fills packCount plus a search string, and FULL carries only the
     * blank-PLU flag. Every branch except FULL queries the DAO, which is why the method suspends.
     */
    internal suspend fun buildChildWithTotals(stocktake: Stocktake): StocktakeWithTotals {
        val hasBlankPlu = childHasBlankPluData(stocktake)
        return when (stocktake.tallyType) {
            TallyType.COUNT -> {
                val totalCount = stocktakeDao.getTotalCount(stocktake.id)
                StocktakeWithTotals(
                    stocktake = stocktake,
                    totalCount = totalCount,
                    hasBlankPluData = hasBlankPlu
                )
            }
            TallyType.LENGTH -> {
                val totalLength = stocktakeDao.getTotalLength(stocktake.id)
                StocktakeWithTotals(
                    stocktake = stocktake,
                    totalLength = totalLength,
                    hasBlankPluData = hasBlankPlu
                )
            }
            TallyType.PACK -> {
                // first() takes one snapshot of the pack lines instead of collecting them, so
                // packCount and the search text change only when the outer child flow emits again.
                val packTallies = stocktakeDao.getPackTalliesByStocktakeId(stocktake.id).first()
                val packCount = packTallies.size
                // Joins PLU, product name and pack name with spaces for each line, then joins the
                // lines with spaces. For example, lines (A1, Oak, P1) and (B2, Pine, P2) give "A1
                // Oak P1 B2 Pine P2", which the text filter then searches in lower case.
                val packSearchText = packTallies
                    .joinToString(" ") { packTally ->
                        listOf(packTally.plu, packTally.productName, packTally.packName).joinToString(" ")
                    }
                StocktakeWithTotals(
                    stocktake = stocktake,
                    packCount = packCount,
                    hasBlankPluData = hasBlankPlu,
                    packLineSearchText = packSearchText
                )
            }
            TallyType.SCAN -> {
                val totalCount = stocktakeDao.getTotalScanCount(stocktake.id)
                StocktakeWithTotals(
                    stocktake = stocktake,
                    totalCount = totalCount,
                    hasBlankPluData = hasBlankPlu
                )
            }
            TallyType.FULL -> {
                StocktakeWithTotals(stocktake = stocktake, hasBlankPluData = hasBlankPlu)
            }
        }
    }

    /**
     * Decides whether a child counts as missing a PLU for the no-PLU filter. COUNT and LENGTH rely
     * on the stocktake's own plu. PACK and SCAN fall back to that plu only when they have no
     * lines; otherwise any line with a blank PLU flags the child. FULL children are never flagged.
     */
    private suspend fun childHasBlankPluData(stocktake: Stocktake): Boolean {
        return when (stocktake.tallyType) {
            TallyType.COUNT, TallyType.LENGTH ->
                stocktake.plu.isNullOrBlank()
            TallyType.PACK -> {
                val packLineCount = stocktakeDao.getPackCount(stocktake.id)
                // For example, a PACK child with 0 lines and a plu of "  " is flagged. One with 3
                // lines, one of them blank, is flagged whatever its own plu says.
                if (packLineCount == 0) {
                    stocktake.plu.isNullOrBlank()
                } else {
                    stocktakeDao.countPackLinesWithBlankPlu(stocktake.id) > 0
                }
            }
            // Follows the same rule as PACK, but with scan-line counts, so a SCAN child whose
            // lines all carry PLUs is not flagged even if its header plu is blank.
            TallyType.SCAN -> {
                val scanLineCount = stocktakeDao.getScanLineCount(stocktake.id)
                if (scanLineCount == 0) {
                    stocktake.plu.isNullOrBlank()
                } else {
                    stocktakeDao.countScanLinesWithBlankPlu(stocktake.id) > 0
                }
            }
            TallyType.FULL -> false
        }
    }

    /**
     * Clears only the error flag set by init or onUpdateStocktake; export errors use errorMessage
     * and are cleared by clearExportError.
     */
    fun onDismissError() {
        _uiState.value = _uiState.value.copy(hasError = false)
    }

    /**
     * Deletes through the DAO only. The row leaves the screen when the child flow emits its next
     * list, not through a state change here.
     */
    fun onDeleteChildStocktake(stocktake: Stocktake) {
        viewModelScope.launch {
            stocktakeDao.deleteStocktake(stocktake)
        }
    }

    // Editing methods for full stocktake metadata
    fun onNameChange(name: String) {
        // Metadata edits change only the in-memory parent copy; nothing reaches the database until
        // onUpdateStocktake. While the parent has not loaded, stocktake is null and the edit is
        // dropped.
        _uiState.update { it.copy(stocktake = it.stocktake?.copy(name = name)) }
    }

    fun onLocationChange(location: String) {
        _uiState.update { it.copy(stocktake = it.stocktake?.copy(location = location)) }
    }

    fun onStaffNamesChange(staffNames: String) {
        _uiState.update { it.copy(stocktake = it.stocktake?.copy(staffNames = staffNames)) }
    }

    fun onCommentChange(comment: String) {
        _uiState.update { it.copy(stocktake = it.stocktake?.copy(comment = comment)) }
    }

    /**
     * Saves whichever parent copy is in state when the coroutine runs, including every pending
     * name, location, staff and comment edit. A null parent saves nothing.
     */
    fun onUpdateStocktake() {
        viewModelScope.launch {
            try {
                _uiState.value.stocktake?.let { stocktake ->
                    stocktakeDao.updateStocktake(stocktake)
                }
            } catch (e: Exception) {
                // Handle update error
                _uiState.value = _uiState.value.copy(hasError = true)
            }
        }
    }

    fun onPluChange(plu: String) {
        // Intentionally does nothing
    }

    /**
     * Filters the cached child list in three steps: text query, then blank-PLU only, then export
     * status. It works from the current state value on every call and caches nothing, so the UI
     * must call it again after state changes.
     */
    fun getFilteredChildStocktakes(): List<StocktakeWithTotals> {
        val state = _uiState.value
        var filtered = state.childStocktakesWithTotals

        // Apply search text filter
        val query = state.filterQuery.trim().lowercase()
        if (query.isNotEmpty()) {
            filtered =
                filtered.filter {
                    it.stocktake.name.lowercase()
                        .contains(query)
                    || it.stocktake.plu?.lowercase()
                        ?.contains(query) == true
                    || it.packLineSearchText.lowercase()
                        .contains(query)
                }
        }

        // Apply boolean filter (blank PLU only)
        if (state.showOnlyNoPlu) {
            filtered =
                filtered.filter { it.hasBlankPluData }
        }

        // Export status rests only on exportedDateTime, so a child flagged needsReExport still
        // counts as exported under EXPORTED_ONLY.
        when (state.exportFilter) {
            ChildExportFilter.ALL -> {
                // Keep current filtered behaviour.
            }
            ChildExportFilter.EXPORTED_ONLY -> {
                filtered = filtered.filter { it.stocktake.exportedDateTime != null }
            }
            ChildExportFilter.NOT_EXPORTED_ONLY -> {
                filtered = filtered.filter { it.stocktake.exportedDateTime == null }
            }
        }

        return filtered
    }

    fun onFilterQueryChange(query: String) {
        _uiState.update { it.copy(filterQuery = query) }
    }

    fun onShowOnlyNoPluChange(showOnlyNoPlu: Boolean) {
        _uiState.update { it.copy(showOnlyNoPlu = showOnlyNoPlu) }
    }

    fun onExportFilterChange(filter: ChildExportFilter) {
        _uiState.update { it.copy(exportFilter = filter) }
    }

    // ── Selection mode methods ──────────────────────────────────────────────

    fun onChildLongPress(childId: Long) {
        // A long press enters selection mode and adds the child. The ids form a Set, so pressing
        // an already selected child changes nothing.
        _uiState.update {
            it.copy(
                isSelectTallyMode = true,
                selectedChildIds = it.selectedChildIds + childId
            )
        }
    }

    /**
     * Leaving the mode also empties the selection, so the next long press starts with just that
     * child.
     */
    fun exitSelectTallyMode() {
        _uiState.update {
            it.copy(
                isSelectTallyMode = false,
                selectedChildIds = emptySet()
            )
        }
    }

    /**
     * Toggling never leaves selection mode, even when the set becomes empty; only
     * exitSelectTallyMode and a finished export do that.
     */
    fun toggleChildSelection(childId: Long) {
        _uiState.update { current ->
            val newSet = if (current.selectedChildIds.contains(childId)) {
                current.selectedChildIds - childId
            } else {
                current.selectedChildIds + childId
            }
            current.copy(selectedChildIds = newSet)
        }
    }

    /**
     * Forms the union with the visible ids, so ids chosen earlier but now hidden by a filter stay
     * selected and are exported too.
     */
    fun selectAllVisible(visibleChildIds: List<Long>) {
        _uiState.update {
            it.copy(
                isSelectTallyMode = true,
                selectedChildIds = it.selectedChildIds + visibleChildIds.toSet()
            )
        }
    }

    fun clearSelectedChildren() {
        _uiState.update { it.copy(selectedChildIds = emptySet()) }
    }

    /**
     * Resolves the selected ids against the loaded list, so ids whose child is gone are dropped
     * and FULL children are never returned. The result follows the list's order, not the order of
     * selection.
     */
    fun getSelectedChildStocktakes(): List<Stocktake> {
        val selectedIds = _uiState.value.selectedChildIds
        return _uiState.value.childStocktakesWithTotals
            .map { it.stocktake }
            .filter { selectedIds.contains(it.id) && it.tallyType != TallyType.FULL }
    }

    /**
     * With an empty selection it only sets errorMessage and launches nothing.
     */
    fun markSelectedAsExported() {
        val selectedChildren = getSelectedChildStocktakes()
        if (selectedChildren.isEmpty()) {
            _uiState.update { it.copy(errorMessage = "Select at least one tally") }
            return
        }

        viewModelScope.launch {
            // Each child is written on its own with its own LocalDateTime.now() stamp, using
            // copies taken before launch. Clearing needsReExport keeps exportAll from picking
            // these children next time.
            selectedChildren.forEach { child ->
                stocktakeDao.updateStocktake(
                    child.copy(
                        exportedDateTime = LocalDateTime.now(),
                        needsReExport = false
                    )
                )
            }
            // The selection is cleared and the count reported only after every update has
            // returned.
            _uiState.update {
                it.copy(
                    isSelectTallyMode = false,
                    selectedChildIds = emptySet(),
                    successMessage = "Marked ${selectedChildren.size} tally(ies) as exported"
                )
            }
        }
    }

    /**
     * Hands runConsolidatedExport a lambda that calls the exportFullConsolidated overload taking
     * the aggregator and the child list; that result decides whether a spreadsheet is written.
     */
    fun exportFullConsolidated(
        context: Context,
        settingsViewModel: SettingsViewModel,
        deviceName: String
    ) {
        runConsolidatedExport(context, settingsViewModel, deviceName) { aggregator, children ->
            exportFullConsolidated(aggregator, children)
        }
    }

    fun exportSelectedPlus(
        context: Context,
        settingsViewModel: SettingsViewModel,
        deviceName: String,
        pluListInput: String
    ) {
        // Blank input is rejected before mode, settings or children are checked. Text that is not
        // blank is passed on to the section builder unparsed.
        if (pluListInput.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Enter at least one PLU or blank") }
            return
        }
        runConsolidatedExport(context, settingsViewModel, deviceName) { aggregator, children ->
            exportSelectedPlus(pluListInput, aggregator, children)
        }
    }

    /**
     * Exports all child tallies as one combined JSON file.
     * SMB Network Save Mode only.
     */
    fun exportFullDataForCombining(
        context: Context,
        settingsViewModel: SettingsViewModel,
        deviceName: String
    ) {
        // The checks run in the same order as in runConsolidatedExport: SMB_DEFAULT mode, a stored
        // SMB config, and at least one child. Each failure sets errorMessage and returns before
        // exportJob is touched.
        val parent = _uiState.value.stocktake
        if (parent == null || parent.exportMode != ExportMode.SMB_DEFAULT) {
            _uiState.update { it.copy(errorMessage = "Export requires Network Save Mode") }
            return
        }
        val smbConfig = settingsViewModel.getSmbConfig()
            ?: run {
                _uiState.update {
                    it.copy(errorMessage = "SMB configuration not found in settings")
                }
                return
            }

        // Every child goes to aggregateFull, whether or not it has been exported before and
        // whatever its type.
        val children = _uiState.value.childStocktakesWithTotals.map { it.stocktake }
        if (children.isEmpty()) {
            _uiState.update { it.copy(errorMessage = "No tallies in this stocktake") }
            return
        }

        // Builds "versionName (versionCode)", for example "1.4 (27)", for the JSON header. Any
        // failure while reading package info falls back to "unknown".
        val appVersion = try {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            "${pi.versionName} (${pi.versionCode})"
        } catch (e: Exception) {
            "unknown"
        }

        // Cancels any export still running so that only one job is the current exportJob; the old
        // job stops at its next cancellation check or suspension.
        exportJob?.cancel()
        exportJob = viewModelScope.launch {
            // Resets exportCancelled and errorMessage so results left from an earlier run don't
            // show during this one.
            _uiState.update {
                it.copy(
                    isExporting = true,
                    exportMessage = "Building JSON export...",
                    exportCancelled = false,
                    errorMessage = null
                )
            }
            val smbManager = SmbClientManager()
            // Files go to the parent's exportSubfolder by replacing basePath in a copy of the
            // config; the stored SMB settings stay as they were.
            val smbWithSubfolder = smbConfig.copy(basePath = parent.exportSubfolder)

            val aggregator = ConsolidatedExportAggregator(stocktakeDao, tallyDao)
            try {
                // Leaves at once if the job was cancelled between launch and the start of
                // aggregation.
                if (!isActive) return@launch
                val result = aggregator.aggregateFull(children)
                when (result) {
                    is ConsolidatedAggregateResult.Failure -> {
                        _uiState.update {
                            it.copy(isExporting = false, errorMessage = result.message)
                        }
                        // On Failure the aggregator's own message is shown and no file is written.
                        return@launch
                    }
                    is ConsolidatedAggregateResult.Success -> {
                        _uiState.update {
                            it.copy(
                                exportMessage = "Saving JSON (${result.sections.size} PLUs)..."
                            )
                        }
                        val jsonBytes = ConsolidatedJsonExporter.buildFullExportJson(
                            parentStocktake = parent,
                            sections = result.sections,
                            deviceName = deviceName,
                            appVersion = appVersion,
                            exportKind = "full"
                        )
                        val filename =
                            ConsolidatedJsonExporter.generateFullConsolidatedJsonFilename(
                                parent.name,
                                deviceName
                            )
                        // The success message shows the name returned by
                        // writeFileWithUniqueFilename rather than the filename that was generated.
                        smbManager.writeFileWithUniqueFilename(smbWithSubfolder, filename, jsonBytes)
                            .fold(
                                onSuccess = { savedFilename ->
                                    _uiState.update {
                                        it.copy(
                                            isExporting = false,
                                            exportMessage = "",
                                            successMessage = "Saved $savedFilename (${result.sections.size} PLU sections)"
                                        )
                                    }
                                },
                                onFailure = { e ->
                                    _uiState.update {
                                        it.copy(
                                            isExporting = false,
                                            errorMessage = "Failed to save JSON: ${e.message}"
                                        )
                                    }
                                }
                            )
                    }
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so the job ends as cancelled instead of showing "JSON
                // export failed"; cancelExport has already set the cancelled state.
                if (e is CancellationException) throw e
                _uiState.update {
                    it.copy(isExporting = false, errorMessage = "JSON export failed: ${e.message}")
                }
            }
        }
    }

    /**
     * The shared pipeline for consolidated spreadsheet exports: check mode, config and children;
     * launch; build sections through buildSections; render the spreadsheet bytes; then write them
     * over SMB under a unique name. Only the buildSections lambda differs between the full and the
     * selected-PLU exports.
     */
    private fun runConsolidatedExport(
        context: Context,
        settingsViewModel: SettingsViewModel,
        deviceName: String,
        buildSections: suspend (ConsolidatedExportAggregator, List<Stocktake>) -> ConsolidatedAggregateResult
    ) {
        val parent = _uiState.value.stocktake
        if (parent == null || parent.exportMode != ExportMode.SMB_DEFAULT) {
            _uiState.update { it.copy(errorMessage = "Consolidated export requires Network Save Mode") }
            return
        }
        val smbConfig = settingsViewModel.getSmbConfig()
            ?: run {
                _uiState.update {
                    it.copy(errorMessage = "SMB configuration not found in settings")
                }
                return
            }

        val children = _uiState.value.childStocktakesWithTotals.map { it.stocktake }
        if (children.isEmpty()) {
            _uiState.update { it.copy(errorMessage = "No tallies in this stocktake") }
            return
        }

        exportJob?.cancel()
        exportJob = viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isExporting = true,
                    exportMessage = "Building consolidated report...",
                    exportCancelled = false,
                    errorMessage = null
                )
            }
            // A new ExcelExporter and a new SmbClientManager are created for each run, inside the
            // job.
            val excelExporter = ExcelExporter(context)
            val smbManager = SmbClientManager()
            val smbWithSubfolder = smbConfig.copy(basePath = parent.exportSubfolder)

            val aggregator = ConsolidatedExportAggregator(stocktakeDao, tallyDao)
            try {
                // Skips the work if cancellation came before the job reached this point.
                if (!isActive) return@launch
                val result = buildSections(aggregator, children)
                when (result) {
                    is ConsolidatedAggregateResult.Failure -> {
                        _uiState.update {
                            it.copy(isExporting = false, errorMessage = result.message)
                        }
                        return@launch
                    }
                    is ConsolidatedAggregateResult.Success -> {
                        _uiState.update {
                            it.copy(
                                exportMessage = "Generating Excel (${result.sections.size} PLUs)..."
                            )
                        }
                        val excelBytes = excelExporter.generateFullStocktakeConsolidatedExcelToByteArray(
                            parentStocktake = parent,
                            sections = result.sections,
                            deviceName = deviceName
                        )
                        val filename = excelExporter.generateFullConsolidatedFilename(parent.name, deviceName)
                        // Updates the progress text before the network write, which can be the
                        // slowest step.
                        _uiState.update { it.copy(exportMessage = "Saving to network...") }
                        smbManager.writeFileWithUniqueFilename(smbWithSubfolder, filename, excelBytes)
                            .fold(
                                onSuccess = { savedFilename ->
                                    _uiState.update {
                                        it.copy(
                                            isExporting = false,
                                            exportMessage = "",
                                            successMessage = "Saved $savedFilename (${result.sections.size} PLU sections)"
                                        )
                                    }
                                },
                                onFailure = { e ->
                                    _uiState.update {
                                        it.copy(
                                            isExporting = false,
                                            errorMessage = "Failed to save report: ${e.message}"
                                        )
                                    }
                                }
                            )
                    }
                }
            } catch (e: Exception) {
                // Cancellation passes through for the same reason as in the JSON export, so no
                // failure message replaces the cancelled state.
                if (e is CancellationException) throw e
                _uiState.update {
                    it.copy(isExporting = false, errorMessage = "Consolidated export failed: ${e.message}")
                }
            }
        }
    }

    /**
     * Picks children that were never exported or are flagged for re-export. For example, with
     * three children where one has exportedDateTime set and needsReExport false, two are exported.
     * FULL children are not filtered out here; the per-child exporters skip them.
     */
    fun exportAll(context: Context, settingsViewModel: SettingsViewModel, deviceName: String) {
        val childStocktakes = _uiState.value.childStocktakesWithTotals
            .map { it.stocktake }
            .filter { child ->
                child.exportedDateTime == null || child.needsReExport
            }

        if (childStocktakes.isEmpty()) {
            _uiState.update { it.copy(errorMessage = "No tallies need export") }
            return
        }

        dispatchMultiExport(
            context = context,
            settingsViewModel = settingsViewModel,
            deviceName = deviceName,
            talliesToExport = childStocktakes,
            exitSelectModeOnSuccess = false
        )
    }

    /**
     * Works the same as exportAll but on the current selection, and it leaves selection mode once
     * every selected child has been exported.
     */
    fun exportSelectedTallies(context: Context, settingsViewModel: SettingsViewModel, deviceName: String) {
        val selectedStocktakes = getSelectedChildStocktakes()
        if (selectedStocktakes.isEmpty()) {
            _uiState.update { it.copy(errorMessage = "Select at least one tally to export") }
            return
        }

        dispatchMultiExport(
            context = context,
            settingsViewModel = settingsViewModel,
            deviceName = deviceName,
            talliesToExport = selectedStocktakes,
            exitSelectModeOnSuccess = true
        )
    }

    /**
     * Routes a multi-tally export through the right backend:
     * - `STOCK_TOOLS` mode → upload each tally to the Stock Tools API
     * - Other modes → Excel file export
     */
    private fun dispatchMultiExport(
        context: Context,
        settingsViewModel: SettingsViewModel,
        deviceName: String,
        talliesToExport: List<Stocktake>,
        exitSelectModeOnSuccess: Boolean
    ) {
        // STOCK_TOOLS goes to the upload path. Any other mode, or a null parent, goes to
        // runMultiFileExport, which rejects everything except SMB_DEFAULT with its own message.
        val parent = _uiState.value.stocktake
        if (parent?.exportMode == ExportMode.STOCK_TOOLS) {
            runMultiUploadToStockTools(
                context = context,
                settingsViewModel = settingsViewModel,
                deviceName = deviceName,
                talliesToExport = talliesToExport,
                exitSelectModeOnSuccess = exitSelectModeOnSuccess
            )
        } else {
            runMultiFileExport(
                context = context,
                settingsViewModel = settingsViewModel,
                deviceName = deviceName,
                talliesToExport = talliesToExport,
                exitSelectModeOnSuccess = exitSelectModeOnSuccess
            )
        }
    }

    /**
     * Exports one child at a time in list order and stops at the first failure. Children handled
     * before the failure have already been written and marked exported, and they stay that way.
     */
    private fun runMultiFileExport(
        context: Context,
        settingsViewModel: SettingsViewModel,
        deviceName: String,
        talliesToExport: List<Stocktake>,
        exitSelectModeOnSuccess: Boolean
    ) {
        val parent = _uiState.value.stocktake

        // Validate SMB config
        if (parent == null || parent.exportMode != ExportMode.SMB_DEFAULT) {
            _uiState.update { it.copy(errorMessage = "Export only works with Network Save Mode") }
            return
        }
        val smbConfig = settingsViewModel.getSmbConfig()
            ?: run {
                _uiState.update { it.copy(errorMessage = "SMB configuration not found in settings") }
                return
            }

        exportJob?.cancel()

        exportJob = viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isExporting = true,
                    exportMessage = "Starting export...",
                    exportCancelled = false,
                    errorMessage = null
                )
            }

            val excelExporter = ExcelExporter(context)
            val smbManager = SmbClientManager()
            val smbConfigWithSubfolder = smbConfig.copy(basePath = parent.exportSubfolder)

            // The onFailure lambda fills these in before it throws, so the catch can name the
            // child that failed.
            var successCount = 0
            var failedChildName: String? = null
            var failedError: Throwable? = null

            try {
                // Cancellation is checked before each child, so a cancel that arrives between
                // children ends the run with the cancelled state instead of starting the next one.
                talliesToExport.forEachIndexed { index, childStocktake ->
                    if (!isActive) {
                        _uiState.update {
                            it.copy(
                                isExporting = false,
                                exportMessage = "Export cancelled",
                                exportCancelled = true
                            )
                        }
                        return@launch
                    }

                    _uiState.update {
                        it.copy(exportMessage = "Exporting ${index + 1}/${talliesToExport.size}: ${childStocktake.name}")
                    }

                    val result = exportChildToSmb(
                        childStocktake = childStocktake,
                        excelExporter = excelExporter,
                        smbManager = smbManager,
                        smbConfigWithSubfolder = smbConfigWithSubfolder,
                        settingsViewModel = settingsViewModel,
                        deviceName = deviceName
                    )

                    // onFailure throws to jump straight to the catch. A Throwable that is not an
                    // Exception is wrapped so that catch (e: Exception) still receives it.
                    result.fold(
                        onSuccess = { successCount++ },
                        onFailure = { error ->
                            failedChildName = childStocktake.name
                            failedError = error
                            // Reported by the catch block below
                            throw (error as? Exception) ?: Exception(error)
                        }
                    )
                }

                // FULL children count as successes here, since exportChildToSmb returns success
                // for them without writing. With two children, one of them FULL, the message reads
                // "Exported 2/2".
                val summaryMessage = "Exported $successCount/${talliesToExport.size} tallies successfully"
                _uiState.update {
                    var next = it.copy(isExporting = false, exportMessage = "", successMessage = summaryMessage)
                    if (exitSelectModeOnSuccess) {
                        next = next.copy(isSelectTallyMode = false, selectedChildIds = emptySet())
                    }
                    next
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // Prefers the child's own error, for example "Failed to export Bay 3: timeout",
                // and falls back to the message of the caught exception.
                val message = if (failedChildName != null) {
                    "Failed to export $failedChildName: ${failedError?.message ?: e.message}"
                } else {
                    "Export failed: ${e.message}"
                }
                _uiState.update {
                    it.copy(isExporting = false, errorMessage = message)
                }
            }
        }
    }

    /**
     * Uploads each child tally through the Stock Tools API.
     * Mirrors [runMultiFileExport] structure: sequential per-tally processing,
     * progress updates, cancellation checks, marks exported on success.
     */
    private fun runMultiUploadToStockTools(
        context: Context,
        settingsViewModel: SettingsViewModel,
        deviceName: String,
        talliesToExport: List<Stocktake>,
        exitSelectModeOnSuccess: Boolean
    ) {
        // Checks the STOCK_TOOLS mode, a linked session id, a stored config and at least one child
        // that is not FULL, all before launching. Each failure sets its own errorMessage and
        // returns.
        val parent = _uiState.value.stocktake
        if (parent == null || parent.exportMode != ExportMode.STOCK_TOOLS) {
            _uiState.update { it.copy(errorMessage = "Upload only works with Stock Tools mode") }
            return
        }

        val sessionId = parent.serverSessionId
        if (sessionId == null) {
            _uiState.update { it.copy(errorMessage = "This stocktake is not linked to a Stock Tools session") }
            return
        }

        val config = settingsViewModel.getStockToolsConfig()
        if (config == null) {
            _uiState.update { it.copy(errorMessage = "Stock Tools is not configured in Settings") }
            return
        }

        val childrenToUpload = talliesToExport.filter { it.tallyType != TallyType.FULL }
        if (childrenToUpload.isEmpty()) {
            _uiState.update { it.copy(errorMessage = "No tallies to upload") }
            return
        }

        // If reading ANDROID_ID fails, deviceId is sent as null. Likewise, a blank deviceName
        // becomes null through ifBlank.
        val androidId = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            null
        }
        val appVersion = try {
            context.packageManager
                .getPackageInfo(context.packageName, 0)
                .versionName ?: "unknown"
        } catch (e: Exception) {
            "unknown"
        }
        val uploadContext = StockToolsPayloadMapper.UploadContext(
            deviceId = androidId,
            deviceName = deviceName.ifBlank { null },
            appVersion = appVersion
        )

        // One client serves every upload in this run.
        val client = StockToolsApiClient()

        exportJob?.cancel()
        exportJob = viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isExporting = true,
                    exportMessage = "Starting upload...",
                    exportCancelled = false,
                    errorMessage = null
                )
            }

            try {
                var successCount = 0
                childrenToUpload.forEachIndexed { index, child ->
                    if (!isActive) {
                        _uiState.update {
                            it.copy(
                                isExporting = false,
                                exportMessage = "Upload cancelled",
                                exportCancelled = true
                            )
                        }
                        return@launch
                    }

                    _uiState.update {
                        it.copy(exportMessage = "Uploading ${index + 1}/${childrenToUpload.size}: ${child.name}")
                    }

                    val result = exportChildToStockTools(
                        child = child,
                        client = client,
                        config = config,
                        sessionId = sessionId,
                        uploadContext = uploadContext
                    )

                    // The first failed upload shows its error, and return@launch, a non-local
                    // return out of the inline fold lambda, ends the whole job. Children uploaded
                    // before it stay marked exported.
                    result.fold(
                        onSuccess = { successCount++ },
                        onFailure = { error ->
                            _uiState.update {
                                it.copy(
                                    isExporting = false,
                                    errorMessage = "Failed to upload ${child.name}: ${error.message ?: "unknown error"}"
                                )
                            }
                            return@launch
                        }
                    )
                }

                // Unlike the file path, FULL children were filtered out before launch, so this
                // count covers only real uploads.
                val summary = "Uploaded $successCount/${childrenToUpload.size} tallies to Stock Tools"
                _uiState.update {
                    var next = it.copy(isExporting = false, exportMessage = "", successMessage = summary)
                    if (exitSelectModeOnSuccess) {
                        next = next.copy(isSelectTallyMode = false, selectedChildIds = emptySet())
                    }
                    next
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                _uiState.update {
                    it.copy(isExporting = false, errorMessage = "Upload failed: ${e.message}")
                }
            }
        }
    }

    /**
     * Builds a payload for the child's type from DAO snapshots, uploads it, and marks the child
     * exported only after the upload succeeds. A failed upload comes back as Result.failure with
     * nothing marked. Other exceptions become failures too, except cancellation, which is
     * rethrown.
     */
    private suspend fun exportChildToStockTools(
        child: Stocktake,
        client: StockToolsApiClient,
        config: StockToolsConfig,
        sessionId: Int,
        uploadContext: StockToolsPayloadMapper.UploadContext
    ): Result<Unit> {
        if (child.tallyType == TallyType.FULL) return Result.success(Unit)
        return try {
            val payload: StockToolsTallyPayload = when (child.tallyType) {
                TallyType.COUNT -> {
                    // COUNT uses only the first tally row of the child and that row's count
                    // record; if either is missing, null goes to mapCount.
                    val firstTally = tallyDao.getTalliesByStocktakeId(child.id).first().firstOrNull()?.let {
                        tallyDao.getCountTallyByTallyId(it.id)
                    }
                    StockToolsPayloadMapper.mapCount(child, firstTally, uploadContext)
                }
                TallyType.LENGTH -> {
                    val tallies = tallyDao.getTalliesByStocktakeId(child.id).first()
                    // LENGTH entries are gathered from every tally of the child, flattened in
                    // tally order.
                    val lenEntries = tallies.flatMap { tallyDao.getLengthTalliesByTallyId(it.id) }
                    StockToolsPayloadMapper.mapLength(child, lenEntries, uploadContext)
                }
                TallyType.PACK -> {
                    val packs = stocktakeDao.getPackTalliesByStocktakeId(child.id).first()
                    StockToolsPayloadMapper.mapPack(child, packs, uploadContext)
                }
                TallyType.SCAN -> {
                    val tallies = tallyDao.getTalliesByStocktakeId(child.id).first()
                    val scans = tallies.flatMap { tallyDao.getScanTalliesByTallyId(it.id) }
                    StockToolsPayloadMapper.mapScan(child, scans, uploadContext)
                }
                TallyType.FULL -> return Result.success(Unit)
            }

            // getOrElse with a non-local return leaves the function with the upload error before
            // the child is marked.
            client.uploadTally(config, sessionId, payload).getOrElse { error ->
                return Result.failure(error)
            }

            // The stamp is set only after a successful upload, and clearing needsReExport keeps
            // exportAll from picking the child again.
            val updated = child.copy(exportedDateTime = LocalDateTime.now(), needsReExport = false)
            stocktakeDao.updateStocktake(updated)
            Result.success(Unit)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Result.failure(e)
        }
    }

    /**
     * Renders one child to a spreadsheet by its type, writes it over SMB under the generated name,
     * and marks the child exported only when the write succeeds. FULL children return success
     * without writing anything.
     */
    private suspend fun exportChildToSmb(
        childStocktake: Stocktake,
        excelExporter: ExcelExporter,
        smbManager: SmbClientManager,
        smbConfigWithSubfolder: SmbClientManager.SmbConfig,
        settingsViewModel: SettingsViewModel,
        deviceName: String
    ): Result<Unit> {
        if (childStocktake.tallyType == TallyType.FULL) {
            return Result.success(Unit)
        }
        return try {
            // True only when the child was exported before and is flagged. An exported, flagged
            // child renders as an update; a child never exported but flagged renders as new.
            val isReExport = childStocktake.exportedDateTime != null && childStocktake.needsReExport

            val excelBytes = when (childStocktake.tallyType) {
                TallyType.COUNT -> {
                    val tally = tallyDao.getTalliesByStocktakeId(childStocktake.id).first()
                        .firstOrNull()?.let { tallyDao.getCountTallyByTallyId(it.id) }
                    // A child with no tally row or count record exports a count of 0.
                    excelExporter.generateCountTallyExcelToByteArray(
                        stocktake = childStocktake,
                        count = tally?.count ?: 0,
                        deviceName = deviceName,
                        isUpdate = isReExport
                    )
                }
                TallyType.LENGTH -> {
                    val tallies = tallyDao.getTalliesByStocktakeId(childStocktake.id).first()
                    // Length entries from every tally of the child are combined into one sheet.
                    val lengthTallies = tallies.flatMap { tally -> tallyDao.getLengthTalliesByTallyId(tally.id) }
                    excelExporter.generateLengthTallyExcelToByteArray(
                        stocktake = childStocktake,
                        tallies = lengthTallies,
                        exportStyle = settingsViewModel.getLengthExportStyle(),
                        deviceName = deviceName,
                        isUpdate = isReExport
                    )
                }
                TallyType.PACK -> {
                    val packTallies = stocktakeDao.getPackTalliesByStocktakeId(childStocktake.id).first()
                    excelExporter.generatePackTallyExcelToByteArray(
                        stocktake = childStocktake,
                        packs = packTallies,
                        exportStyle = settingsViewModel.getPackExportStyle(),
                        deviceName = deviceName,
                        isUpdate = isReExport
                    )
                }
                TallyType.SCAN -> {
                    val tallies = tallyDao.getTalliesByStocktakeId(childStocktake.id).first()
                    val scanTallies = tallies.flatMap { tally -> tallyDao.getScanTalliesByTallyId(tally.id) }
                    excelExporter.generateScanTallyExcelToByteArray(
                        stocktake = childStocktake,
                        scanTallies = scanTallies,
                        deviceName = deviceName,
                        isUpdate = isReExport
                    )
                }
                TallyType.FULL -> return Result.success(Unit)
            }

            // Labels the file by tally type. The FULL branch keeps the when exhaustive even though
            // FULL children have already returned.
            val filename = excelExporter.generateFilename(
                stocktakeName = childStocktake.name,
                deviceName = deviceName,
                tallyType = when (childStocktake.tallyType) {
                    TallyType.COUNT -> "CountTally"
                    TallyType.LENGTH -> "LengthTally"
                    TallyType.PACK -> "PackTally"
                    TallyType.SCAN -> "ScanTally"
                    TallyType.FULL -> ""
                },
                tallyCount = childStocktake.tallyCount
            )

            // Uses plain writeFile, not the unique-name variant. The fold's result becomes this
            // method's Result, and the database update runs only on a successful write.
            smbManager.writeFile(smbConfigWithSubfolder, filename, excelBytes).fold(
                onSuccess = {
                    val updatedStocktake = childStocktake.copy(
                        exportedDateTime = LocalDateTime.now(),
                        needsReExport = false
                    )
                    stocktakeDao.updateStocktake(updatedStocktake)
                    Result.success(Unit)
                },
                onFailure = { error -> Result.failure(error) }
            )
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Result.failure(e)
        }
    }

    /**
     * Cancels the job, drops the reference, and sets the cancelled state at once without waiting
     * for the job to notice. The jobs rethrow CancellationException, so they don't replace this
     * state with an error.
     */
    fun cancelExport() {
        exportJob?.cancel()
        exportJob = null
        _uiState.update {
            it.copy(
                isExporting = false,
                exportMessage = "Export cancelled",
                exportCancelled = true
            )
        }
    }

    /**
     * The UI calls this after showing an export or validation error so the same message isn't
     * shown again.
     */
    fun clearExportError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    /**
     * Clears the success message after it has been shown, mirroring clearExportError.
     */
    fun clearExportSuccessMessage() {
        _uiState.update { it.copy(successMessage = null) }
    }
}
