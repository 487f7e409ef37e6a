/*
 * Builds NewStocktakeViewModel instances, handing each one the DAO, settings view model and saved
 * state supplied to this factory.
 */
package net.braletec.app.stocktake.ui.screens.new_

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import net.braletec.app.stocktake.data.database.dao.StocktakeDao
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel

class NewStocktakeViewModelFactory(
    private val stocktakeDao: StocktakeDao,
    private val settingsViewModel: SettingsViewModel,
    private val savedStateHandle: SavedStateHandle
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Passes when the requested class is NewStocktakeViewModel or one of its supertypes, so
        // the cast below holds.
        if (modelClass.isAssignableFrom(NewStocktakeViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return NewStocktakeViewModel(
                stocktakeDao,
                settingsViewModel,
                savedStateHandle
            ) as T
        }
        // Any other requested class is rejected.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
