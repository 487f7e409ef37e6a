/*
 * Creates FullStocktakeViewModel for ViewModelProvider from the DAOs and SavedStateHandle this
 * factory holds, so every instance it builds shares that handle.
 */
package net.braletec.app.stocktake.ui.screens.full

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import net.braletec.app.stocktake.data.database.dao.StocktakeDao
import net.braletec.app.stocktake.data.database.dao.TallyDao

class FullStocktakeViewModelFactory(
    private val stocktakeDao: StocktakeDao,
    private val tallyDao: TallyDao,
    private val savedStateHandle: SavedStateHandle
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a requested supertype of the view model, which the
        // unchecked cast to T then satisfies.
        if (modelClass.isAssignableFrom(FullStocktakeViewModel::class.java)) {
            return FullStocktakeViewModel(
                stocktakeDao,
                tallyDao,
                savedStateHandle
            ) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
