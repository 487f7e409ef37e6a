/*
 * Binds one child stocktake to the navigation callback, so that invoking it opens that child by
 * passing its id and tally type, in that order.
 */
package net.braletec.app.stocktake.ui.screens.full

import net.braletec.app.stocktake.data.database.entities.TallyType
import net.braletec.app.stocktake.ui.screens.main.StocktakeWithTotals

internal class NavigateToChildStocktake(
    private val onNavigateToViewStocktake: (Long, TallyType) -> Unit,
    private val childWithTotals: StocktakeWithTotals
) : () -> Unit {

    override fun invoke() {
        onNavigateToViewStocktake(
            childWithTotals.stocktake.id,
            childWithTotals.stocktake.tallyType
        )
    }
}
