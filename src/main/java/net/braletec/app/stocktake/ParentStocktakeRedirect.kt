package net.braletec.app.stocktake

import androidx.navigation.NavHostController
import net.braletec.app.stocktake.data.database.dao.StocktakeDao
import net.braletec.app.stocktake.ui.navigation.Screen

/**
 * Parent stocktake redirect: fetches a stocktake by ID and directs
 * navigation back to the parent stocktake's FullStocktake screen,
 * or to the main screen when there is no parent.
 */
internal class ParentStocktakeRedirect(
    private val stocktakeDao: StocktakeDao,
    private val stocktakeId: Long,
    private val navController: NavHostController
) {
    /** Execute the redirect */
    suspend fun run() {
        val stocktake = stocktakeDao.getStocktakeById(stocktakeId)
        // A missing stocktake and a stocktake without a parent both fall through to the main
        // screen.
        if (stocktake?.parentStocktakeId != null) {
            navController.navigate(
                Screen.FullStocktake.createRoute(stocktake.parentStocktakeId)
            ) {
                // Popping up to the parent route inclusively replaces the existing parent entry,
                // provided it is on the back stack.
                popUpTo(Screen.FullStocktake.createRoute(stocktake.parentStocktakeId)) {
                    inclusive = true
                }
            }
        } else {
            // Popping Main inclusively before navigating to it leaves a single main entry.
            navController.navigate(Screen.Main.route) {
                popUpTo(Screen.Main.route) { inclusive = true }
            }
        }
    }
}
