/*
 * Creates a QuickScanTallyViewModel for one stocktake id, handing it both the stocktake and tally
 * DAOs.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import net.braletec.app.stocktake.StockTakeApplication

class QuickScanTallyViewModelFactory(
    private val stocktakeId: Long
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(QuickScanTallyViewModel::class.java)) {
            val app = StockTakeApplication.instance
            // Both DAOs come from the same database instance, which is read only when create runs.
            return QuickScanTallyViewModel(app.database.stocktakeDao(), app.database.tallyDao(), stocktakeId) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
