/*
 * Shows the quick count tally for one stocktake and decides where back leads. The stocktake ID
 * must be present and non-zero, or nothing is composed. Back is handled in a coroutine on the
 * scope passed in. The stocktake is loaded from the DAO, and the user goes to the parent's full
 * stocktake if there is one, otherwise to the main screen.
 */
package net.braletec.app.stocktake

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.braletec.app.stocktake.data.database.dao.StocktakeDao
import net.braletec.app.stocktake.ui.navigation.Screen
import net.braletec.app.stocktake.ui.screens.quick.QuickCountTallyScreen
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModelFactory

/**
 * Route for quick count tally screen
 */
internal class QuickCountTallyRoute(
    private val navController: NavHostController,
    private val activity: MainActivity,
    private val stocktakeDao: StocktakeDao,
    private val coroutineScope: CoroutineScope
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing key reads as 0, so an absent ID and a zero ID both end composition here.
        val stocktakeId = backStackEntry.arguments?.getLong("stocktakeId")?.takeIf { it != 0L } ?: return

        val settingsViewModelFactory = SettingsViewModelFactory(activity)
        val settingsViewModel: SettingsViewModel =
            viewModel(factory = settingsViewModelFactory)

        QuickCountTallyScreen(
            stocktakeId = stocktakeId,
            onNavigateBack = {
                // Navigate back to parent stocktake if this is a child, otherwise go to main
                coroutineScope.launch {
                    val stocktake = stocktakeDao.getStocktakeById(stocktakeId)
                    // When no stocktake has this ID, the safe call yields null and the main-screen
                    // branch is taken.
                    if (stocktake?.parentStocktakeId != null) {
                        navController.navigate(Screen.FullStocktake.createRoute(stocktake.parentStocktakeId)) {
                            // The parent entry and everything above it are popped (inclusive), so
                            // the parent stands once on the stack.
                            popUpTo(Screen.FullStocktake.createRoute(stocktake.parentStocktakeId)) {
                                inclusive = true
                            }
                        }
                    } else {
                        // Main is popped inclusively before being pushed again, so only one main
                        // entry stays on the stack.
                        navController.navigate(Screen.Main.route) {
                            popUpTo(Screen.Main.route) {
                                inclusive = true
                            }
                        }
                    }
                }
            },
            settingsViewModel = settingsViewModel
        )
    }
}
