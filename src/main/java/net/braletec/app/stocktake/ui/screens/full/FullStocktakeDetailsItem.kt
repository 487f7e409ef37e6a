/*
 * Lets a lazy list place the stocktake details card as an item by calling this as a LazyItemScope
 * extension. The stocktake is passed to the card unchanged.
 */
package net.braletec.app.stocktake.ui.screens.full

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import net.braletec.app.stocktake.data.database.entities.Stocktake
import net.braletec.app.stocktake.ui.components.StocktakeDetailsCard

class FullStocktakeDetailsItem(val stocktake: Stocktake) {
    @Composable
    operator fun LazyItemScope.invoke() {
        StocktakeDetailsCard(stocktake = stocktake)
    }
}
