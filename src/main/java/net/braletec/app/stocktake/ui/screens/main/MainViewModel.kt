/*
 * Keeps the main screen's list of top-level stocktakes, each paired with a total that fits its
 * tally type, in a read-only state flow. The list is collected from the DAO once, in init, for the
 * life of the view model, and each emitted list becomes a whole new MainUiState. Deletion and
 * lookup by id are passed straight to the same DAO.
 */
package net.braletec.app.stocktake.ui.screens.main

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import net.braletec.app.stocktake.data.database.dao.StocktakeDao
import net.braletec.app.stocktake.data.database.dao.TallyDao
import net.braletec.app.stocktake.data.database.entities.Stocktake
import net.braletec.app.stocktake.data.database.entities.TallyType

class MainViewModel(
    private val stocktakeDao: StocktakeDao,
    private val tallyDao: TallyDao
) : ViewModel() {

    /**
     * Holds a default MainUiState() until the first list is emitted, so observers always have a
     * value to read.
     */
    private val _uiState = MutableStateFlow(MainUiState())
    val uiState = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // Once the catch below handles an error, collection ends and uiState keeps the last
            // state that was set.
            stocktakeDao.getTopLevelStocktakes()
                .map { stocktakes ->
                    MainUiState(
                        stocktakes = stocktakes.map { stocktake ->
                            when (stocktake.tallyType) {
                                // Only the field that matches the tally type is filled;
                                // StocktakeWithTotals supplies the other fields.
                                TallyType.COUNT -> StocktakeWithTotals(
                                    stocktake = stocktake,
                                    totalCount = stocktakeDao.getTotalCount(stocktake.id)
                                )
                                TallyType.LENGTH -> StocktakeWithTotals(
                                    stocktake = stocktake,
                                    totalLength = stocktakeDao.getTotalLength(stocktake.id)
                                )
                                TallyType.PACK -> StocktakeWithTotals(
                                    stocktake = stocktake,
                                    packCount = stocktakeDao.getPackCount(stocktake.id)
                                )
                                // A null scan total becomes 0. For example, a SCAN stocktake with
                                // no scans shows a count of 0, not null.
                                TallyType.SCAN -> StocktakeWithTotals(
                                    stocktake = stocktake,
                                    totalCount = stocktakeDao.getTotalScanCount(stocktake.id) ?: 0
                                )
                                // FULL items carry no totals
                                TallyType.FULL -> StocktakeWithTotals(stocktake)
                            }
                        }
                    )
                }
                .catch { error ->
                    Log.e("StockTake", "Error observing data", error)
                }
                .collect {
                    // Only this line writes _uiState, so the screen changes only when the observed
                    // flow emits.
                    _uiState.value = it
                }
        }
    }

    /**
     * Launched in viewModelScope, so the caller does not wait for the delete and the call is
     * cancelled with the view model.
     */
    fun onDeleteStocktake(stocktake: Stocktake) {
        viewModelScope.launch {
            stocktakeDao.deleteStocktake(stocktake)
        }
    }

    /**
     * Must be called from a coroutine; returns null whenever the DAO finds no stocktake with that
     * id.
     */
    suspend fun getStocktakeById(id: Long): Stocktake? {
        return stocktakeDao.getStocktakeById(id)
    }
}
