/*
 * Click handler object that marks one stocktake as pending deletion by storing it in the shared
 * dialog state.
 */
package net.braletec.app.stocktake.ui.screens.main

import androidx.compose.runtime.MutableState
import net.braletec.app.stocktake.data.database.entities.Stocktake

class StocktakeDeleteRequest(

    private val stocktakeWithTotals: StocktakeWithTotals,
    private val showDeleteDialog: MutableState<Stocktake?>,
) : () -> Unit {
    override fun invoke() {
        // A non-null value here is what DeleteConfirmButton later reads and deletes.
        showDeleteDialog.value = stocktakeWithTotals.stocktake
    }
}
