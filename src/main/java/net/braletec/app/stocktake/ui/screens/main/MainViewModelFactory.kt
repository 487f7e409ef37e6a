/*
 * Builds MainViewModel with the two DAOs it was given, for use with a ViewModelProvider.
 */
package net.braletec.app.stocktake.ui.screens.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import net.braletec.app.stocktake.data.database.dao.StocktakeDao
import net.braletec.app.stocktake.data.database.dao.TallyDao

class MainViewModelFactory(
    private val stocktakeDao: StocktakeDao,
    private val tallyDao: TallyDao
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The check passes for MainViewModel or any supertype of it, such as ViewModel, so the
        // unchecked cast below always returns a MainViewModel; any other class throws.
        if (modelClass.isAssignableFrom(MainViewModel::class.java)) {
            return MainViewModel(stocktakeDao, tallyDao) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
