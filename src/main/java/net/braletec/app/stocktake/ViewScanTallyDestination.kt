/*
 * Renders the scan tally view for the stocktake id in a back stack entry, with one callback for
 * leaving and one for opening product scanning. Leaving looks up the stocktake in the supplied
 * coroutine scope. It then returns to the parent full stocktake if there is one, or else to the
 * main screen. Scanning pushes the scan route for the same id.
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
import net.braletec.app.stocktake.ui.screens.quick.ViewScanTallyScreen
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModelFactory

@OptIn(ExperimentalAnimationApi::class)
internal class ViewScanTallyDestination(
    private val activity: MainActivity,
    private val coroutineScope: CoroutineScope,
    private val stocktakeDao: StocktakeDao,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Null arguments return here; an absent key comes back from getLong as 0L and is rejected
        // on the next line.
        val stocktakeId = backStackEntry.arguments?.getLong("stocktakeId") ?: return
        if (stocktakeId == 0L) return
        
        val settingsViewModel: SettingsViewModel = viewModel(
            factory = SettingsViewModelFactory(activity)
        )
        
        ViewScanTallyScreen(
            stocktakeId = stocktakeId,
            onNavigateBack = {
                // Navigate back and clear the stack to the correct parent based on parentStocktakeId
                coroutineScope.launch {
                    val stocktake = stocktakeDao.getStocktakeById(stocktakeId)
                    // If the lookup finds no stocktake, parentId is null and the main-screen
                    // branch runs.
                    val parentId = stocktake?.parentStocktakeId
                    if (parentId != null) {
                        // Popping up to the parent route inclusively keeps a single parent
                        // entry and removes this tally and anything above it.
                        navController.navigate(Screen.FullStocktake.createRoute(parentId)) {
                            popUpTo(Screen.FullStocktake.createRoute(parentId)) { inclusive = true }
                        }
                    } else {
                        // Popping the most recent Main entry inclusively and pushing Main again
                        // leaves one fresh Main entry, with this tally and everything above it
                        // gone.
                        navController.navigate(Screen.Main.route) {
                            popUpTo(Screen.Main.route) { inclusive = true }
                        }
                    }
                }
            },
            onNavigateToScan = {
                navController.navigate(Screen.ScanProducts.createRoute(stocktakeId)) {
                    // Keeps a second scan screen from being pushed when the scan route is already
                    // on top, for example after a double tap.
                    launchSingleTop = true
                }
            },
            settingsViewModel = settingsViewModel
        )
    }
}
