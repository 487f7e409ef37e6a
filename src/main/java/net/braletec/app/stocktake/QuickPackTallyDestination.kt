/*
 * Renders the quick pack tally screen for the stocktake id in a back stack entry and decides where
 * its back action leads. The back callback runs a database lookup in the supplied coroutine scope.
 * If the stocktake has a parent it then navigates to that parent full stocktake, and otherwise it
 * navigates to the main screen.
 */
package net.braletec.app.stocktake

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.braletec.app.stocktake.data.database.dao.StocktakeDao
import net.braletec.app.stocktake.ui.navigation.Screen
import net.braletec.app.stocktake.ui.screens.quick.QuickPackTallyScreen
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModelFactory

@OptIn(ExperimentalAnimationApi::class)
internal class QuickPackTallyDestination(
    private val activity: MainActivity,
    private val coroutineScope: CoroutineScope,
    private val stocktakeDao: StocktakeDao,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing id key reads as 0L from getLong, so a null arguments bundle, an absent id and
        // a zero id all skip drawing the screen.
        val stocktakeId = backStackEntry.arguments?.getLong("stocktakeId") ?: return
        if (stocktakeId == 0L) return

        val settingsViewModel: SettingsViewModel = viewModel(
            factory = SettingsViewModelFactory(activity)
        )

        QuickPackTallyScreen(
            id = stocktakeId,
            onNavigateBack = {
                // Navigate back and clear the stack to the correct parent based on parentStocktakeId
                coroutineScope.launch {
                    val stocktake = stocktakeDao.getStocktakeById(stocktakeId)
                    // A stocktake that is not found also gives null here, so it falls through to
                    // the main-screen branch like a tally with no parent.
                    val parentId = stocktake?.parentStocktakeId
                    if (parentId != null) {
                        // Navigating to the parent route and popping up to it (inclusive)
                        // leaves one copy of the parent on the stack with this tally above it
                        // removed.
                        navController.navigate(Screen.FullStocktake.createRoute(parentId)) {
                            popUpTo(Screen.FullStocktake.createRoute(parentId)) { inclusive = true }
                        }
                    } else {
                        navController.navigate(Screen.Main.route) {
                            popUpTo(Screen.Main.route) { inclusive = true }
                        }
                    }
                }
            },
            settingsViewModel = settingsViewModel
        )
    }
}
