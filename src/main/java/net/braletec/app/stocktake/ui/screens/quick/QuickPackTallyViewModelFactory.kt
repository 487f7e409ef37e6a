/*
 * Creates a QuickPackTallyViewModel bound to one stocktake id, taking the stocktake DAO from the
 * application's database singleton when create runs rather than when the factory is built.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import net.braletec.app.stocktake.StockTakeApplication

class QuickPackTallyViewModelFactory(
    private val stocktakeId: Long
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(QuickPackTallyViewModel::class.java)) {
            val stocktakeDao = StockTakeApplication.instance.database.stocktakeDao()
            return QuickPackTallyViewModel(stocktakeDao, stocktakeId) as T
        }
        // Any other requested class ends up here, so this factory serves only one view model type.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
