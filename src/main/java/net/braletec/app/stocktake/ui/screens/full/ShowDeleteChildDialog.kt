/*
 * Asks for the delete dialog of one child by storing its stocktake in the nullable shared state
 * given by the caller. Nothing is deleted here.
 */
package net.braletec.app.stocktake.ui.screens.full

import androidx.compose.runtime.MutableState

import net.braletec.app.stocktake.data.database.entities.Stocktake
import net.braletec.app.stocktake.ui.screens.main.StocktakeWithTotals

internal class ShowDeleteChildDialog(
    private val childWithTotals: StocktakeWithTotals,
    private val showDeleteChildDialog: MutableState<Stocktake?>
) : () -> Unit {

    override fun invoke() {
        showDeleteChildDialog.value = childWithTotals.stocktake
    }
}
