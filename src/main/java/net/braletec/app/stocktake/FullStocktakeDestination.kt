/*
 * Renders the full-stocktake screen for the stocktake id carried by a navigation back stack entry,
 * and wires it to its view models and the nav controller. The invoke operator reads and checks the
 * id, then copies it into the entry's saved state so the view model factory can pass it on. It
 * then builds both view models and hands the screen callbacks that turn each action into a
 * navigation call.
 */
package net.braletec.app.stocktake

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.braletec.app.stocktake.data.database.dao.StocktakeDao
import net.braletec.app.stocktake.data.database.dao.TallyDao
import net.braletec.app.stocktake.data.database.entities.TallyType
import net.braletec.app.stocktake.ui.navigation.Screen
import net.braletec.app.stocktake.ui.screens.full.FullStocktakeScreen
import net.braletec.app.stocktake.ui.screens.full.FullStocktakeViewModel
import net.braletec.app.stocktake.ui.screens.full.FullStocktakeViewModelFactory
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModelFactory

@OptIn(ExperimentalAnimationApi::class)
internal class FullStocktakeDestination(
    private val stocktakeDao: StocktakeDao,
    private val tallyDao: TallyDao,
    private val activity: MainActivity,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Only null arguments end here; a missing key makes getLong return 0L, which the next
        // check catches, so nothing is drawn without a real id.
        val stocktakeId = backStackEntry.arguments?.getLong("stocktakeId") ?: return
        if (stocktakeId == 0L) return
        
        // Set the stocktakeId in the savedStateHandle
        backStackEntry.savedStateHandle["stocktakeId"] = stocktakeId
        
        // Scoped to the back stack entry, so each entry keeps one view model across
        // recompositions, and a parent and its FULL child on the stack get separate instances.
        val viewModel: FullStocktakeViewModel = ViewModelProvider(
            backStackEntry,
            FullStocktakeViewModelFactory(
                stocktakeDao = stocktakeDao,
                tallyDao = tallyDao,
                savedStateHandle = backStackEntry.savedStateHandle
            )
        ).get(FullStocktakeViewModel::class.java)
        
        val settingsViewModel: SettingsViewModel = viewModel(
            factory = SettingsViewModelFactory(activity)
        )
        
        FullStocktakeScreen(
            viewModel = viewModel,
            onNavigateBack = { navController.navigate(Screen.Main.route) { popUpTo(Screen.Main.route) { inclusive = true } } },
            onNavigateToNewChildStocktake = { id, type -> navController.navigate(Screen.NewStocktake.createRoute(type, id)) },
            onNavigateToViewStocktake = { id, type ->
                when (type) {
                    // Each tally type pops back to the most recent full-stocktake entry but keeps
                    // it, then pushes the chosen view; opening a COUNT tally from here puts it
                    // directly above this screen.
                    TallyType.COUNT -> navController.navigate(Screen.QuickCountTally.createRoute(id)) { popUpTo(Screen.FullStocktake.route) { inclusive = false } }
                    TallyType.PACK -> navController.navigate(Screen.QuickPackTally.createRoute(id)) { popUpTo(Screen.FullStocktake.route) { inclusive = false } }
                    TallyType.LENGTH -> navController.navigate(Screen.ViewLengthTally.createRoute(id)) { popUpTo(Screen.FullStocktake.route) { inclusive = false } }
                    TallyType.SCAN -> navController.navigate(Screen.ViewScanTally.createRoute(id)) { popUpTo(Screen.FullStocktake.route) { inclusive = false } }
                    TallyType.FULL -> navController.navigate(Screen.FullStocktake.createRoute(id)) { popUpTo(Screen.FullStocktake.route) { inclusive = false } }
                }
            },
            settingsViewModel = settingsViewModel
        )
    }
}
