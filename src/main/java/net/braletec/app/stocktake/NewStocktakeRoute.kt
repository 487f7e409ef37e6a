/*
 * Builds the screen for creating a stocktake from a navigation entry, then sends the user on to
 * the tally screen that fits the chosen type. The invoke call reads the tally type and parent ID
 * from the entry's arguments and writes them into the entry's SavedStateHandle. Only after that
 * does it build the new-stocktake ViewModel with that handle, so the ViewModel finds both values
 * when it is created. When the screen reports a saved stocktake, the route picks the destination
 * by tally type and clears the back stack through the main screen.
 */
package net.braletec.app.stocktake

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.braletec.app.stocktake.data.database.dao.StocktakeDao
import net.braletec.app.stocktake.data.database.entities.TallyType
import net.braletec.app.stocktake.ui.navigation.Screen
import net.braletec.app.stocktake.ui.screens.new_.NewStocktakeScreen
import net.braletec.app.stocktake.ui.screens.new_.NewStocktakeViewModel
import net.braletec.app.stocktake.ui.screens.new_.NewStocktakeViewModelFactory
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModelFactory

/**
 * Route for creating a new stocktake
 */
internal class NewStocktakeRoute(
    private val navController: NavHostController,
    private val activity: MainActivity,
    private val stocktakeDao: StocktakeDao
) {
    /**
     * Runs on each recomposition. The argument reads and handle writes repeat every time, while
     * both ViewModels are created once for their store owner and reused afterwards.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val tallyTypeString = backStackEntry.arguments?.getString("tallyType")
        // Bundle.getLong gives 0 when the key is absent, so a missing parent and a parent ID of 0
        // look the same. The value is null only when the entry has no arguments at all.
        val parentId = backStackEntry.arguments?.getLong("parentId")
        android.util.Log.d("StockTake", "NewStocktake composable received tally type string: $tallyTypeString")
        android.util.Log.d("StockTake", "NewStocktake composable received parent ID from arguments: $parentId")
        
        // Without a tally type the route composes nothing. A string that names no TallyType
        // constant makes valueOf throw, so the argument must hold an exact constant name such as
        // COUNT.
        if (tallyTypeString == null) {
            return
        }

        // Parse the tally type
        val tallyType = TallyType.valueOf(tallyTypeString)
        android.util.Log.d("StockTake", "NewStocktake composable parsed tally type: $tallyType")

        // Update SavedStateHandle with the tally type and parent ID (0 means no parent)
        backStackEntry.savedStateHandle["tallyType"] = tallyType.name
        // Zero is stored as null so the ViewModel sees no parent. For example, 0 is stored as null
        // and 42 is stored as 42.
        backStackEntry.savedStateHandle["parentId"] = parentId?.takeIf { it != 0L }
        android.util.Log.d("StockTake", "Saved tally type to SavedStateHandle: ${tallyType.name}")
        android.util.Log.d("StockTake", "Saved parent ID to SavedStateHandle: ${parentId?.takeIf { it != 0L }}")

        val settingsViewModelFactory = SettingsViewModelFactory(activity)
        val settingsViewModel: SettingsViewModel = viewModel(factory = settingsViewModelFactory)

        // Create ViewModel with the backStackEntry's SavedStateHandle
        val newStocktakeViewModel: NewStocktakeViewModel = androidx.lifecycle.ViewModelProvider(
            backStackEntry,
            NewStocktakeViewModelFactory(
                stocktakeDao = stocktakeDao,
                settingsViewModel = settingsViewModel,
                savedStateHandle = backStackEntry.savedStateHandle
            )
        ).get(NewStocktakeViewModel::class.java)

        NewStocktakeScreen(
            viewModel = newStocktakeViewModel,
            onNavigateBack = { navController.navigateUp() },
            onNavigateToTally = { stocktakeId, tallyType ->
                // Navigate to the appropriate tally screen based on the tally type
                when (tallyType) {
                    TallyType.COUNT -> {
                        // With Main on the stack, popping it inclusively removes the main screen
                        // and this form above it, so back from the tally screen does not return
                        // here. The other four branches do the same.
                        navController.navigate(Screen.QuickCountTally.createRoute(stocktakeId)) {
                            // Clear the back stack up to the main screen
                            popUpTo(Screen.Main.route) {
                                inclusive = true
                            }
                        }
                    }

                    TallyType.PACK -> {
                        navController.navigate(Screen.QuickPackTally.createRoute(stocktakeId)) {
                            // Clear the back stack up to the main screen
                            popUpTo(Screen.Main.route) {
                                inclusive = true
                            }
                        }
                    }

                    TallyType.LENGTH -> {
                        navController.navigate(Screen.ViewLengthTally.createRoute(stocktakeId)) {
                            // Clear the back stack up to the main screen
                            popUpTo(Screen.Main.route) {
                                inclusive = true
                            }
                        }
                    }

                    TallyType.SCAN -> {
                        navController.navigate(Screen.ViewScanTally.createRoute(stocktakeId)) {
                            // Clear the back stack up to the main screen
                            popUpTo(Screen.Main.route) {
                                inclusive = true
                            }
                        }
                    }

                    TallyType.FULL -> {
                        navController.navigate(Screen.FullStocktake.createRoute(stocktakeId)) {
                            // Clear the back stack up to the main screen
                            popUpTo(Screen.Main.route) {
                                inclusive = true
                            }
                        }
                    }
                }
            }
        )
    }
}
