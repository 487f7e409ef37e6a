/*
 * Builds the count tally view model from the application's stocktake and tally DAOs and the
 * stocktake id fixed at construction, rejecting any other requested class.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import net.braletec.app.stocktake.StockTakeApplication

class QuickCountTallyViewModelFactory(
    private val stocktakeId: Long
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a supertype of QuickCountTallyViewModel, because the new
        // instance satisfies it.
        if (modelClass.isAssignableFrom(QuickCountTallyViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return QuickCountTallyViewModel(
                StockTakeApplication.instance.database.stocktakeDao(),
                StockTakeApplication.instance.database.tallyDao(),
                stocktakeId
            ) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
