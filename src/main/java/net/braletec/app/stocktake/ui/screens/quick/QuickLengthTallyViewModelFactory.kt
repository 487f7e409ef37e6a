package net.braletec.app.stocktake.ui.screens.quick

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import net.braletec.app.stocktake.StockTakeApplication

/**
 * Factory for creating QuickLengthTallyViewModel instances.
 */
class QuickLengthTallyViewModelFactory(private val stocktakeId: Long) : ViewModelProvider.Factory {

    /**
     * The cast holds because isAssignableFrom confirms T is QuickLengthTallyViewModel or a
     * supertype of it.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Check if we're trying to create the correct type of ViewModel
        if (modelClass.isAssignableFrom(QuickLengthTallyViewModel::class.java)) {
            // Get the database from the application instance
            val app = StockTakeApplication.instance
            // Create and return a new instance of QuickLengthTallyViewModel with all required parameters
            return QuickLengthTallyViewModel(
                stocktakeDao = app.database.stocktakeDao(),
                tallyDao = app.database.tallyDao(),
                stocktakeId = stocktakeId
            ) as T
        }
        // Any other requested ViewModel class fails here, so this factory serves only the quick
        // length tally screen.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
