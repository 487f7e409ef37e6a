/*
 * Renders the main stocktake list and turns its callbacks into navigation. Content builds a
 * MainViewModel from the two DAOs and a SettingsViewModel from the activity, then applies the
 * rotation-lock setting to the activity before handing both view models to MainScreen. Opening an
 * existing stocktake looks it up on the supplied coroutine scope and routes by its tally type. New
 * stocktakes and settings navigate directly.
 */
package net.braletec.app.stocktake

import android.content.pm.ActivityInfo
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.braletec.app.stocktake.data.database.dao.StocktakeDao
import net.braletec.app.stocktake.data.database.dao.TallyDao
import net.braletec.app.stocktake.data.database.entities.TallyType
import net.braletec.app.stocktake.ui.navigation.Screen
import net.braletec.app.stocktake.ui.screens.main.MainScreen
import net.braletec.app.stocktake.ui.screens.main.MainViewModel
import net.braletec.app.stocktake.ui.screens.main.MainViewModelFactory
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModelFactory

/**
 * Stocktake lookups started by clicks run on the supplied coroutine scope rather than inside
 * composition.
 */
internal class MainRouteContent(
    private val stocktakeDao: StocktakeDao,
    private val tallyDao: TallyDao,
    private val activity: MainActivity,
    private val navController: NavHostController,
    private val coroutineScope: CoroutineScope
) {
    @Composable
    fun Content() {
        // Inject DAOs
        val viewModel: MainViewModel = viewModel(
            factory = MainViewModelFactory(
                stocktakeDao = stocktakeDao,
                tallyDao = tallyDao
            )
        )

        // Settings such as the rotation lock are read through this view model, built from the
        // activity in the same way as on the length-entry route.
        val settingsViewModel: SettingsViewModel = viewModel(
            factory = SettingsViewModelFactory(activity)
        )

        // Apply screen rotation lock
        activity.requestedOrientation = if (settingsViewModel.isScreenRotationLocked()) {
            // A locked rotation pins the activity to portrait; this assignment runs whenever
            // Content composes, not only once.
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            // When unlocked, the orientation choice is handed back to the system.
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        MainScreen(
            viewModel = viewModel,
            settingsViewModel = settingsViewModel,
            onNewStocktake = { tallyType ->
                navController.navigate(Screen.NewStocktake.createRoute(tallyType))
            },
            onStocktakeClick = { stocktakeId ->
                // Look up actual stocktake to determine type and route accordingly
                coroutineScope.launch {
                    // The lookup suspends inside the launched coroutine, so the click handler
                    // returns before any navigation happens.
                    val stocktake = viewModel.getStocktakeById(stocktakeId)
                    // An ID with no matching stocktake leaves navigation unchanged.
                    if (stocktake != null) {
                        // Each tally type maps to its own route; for example, a LENGTH stocktake
                        // with ID 7 opens ViewLengthTally.createRoute(7).
                        when (stocktake.tallyType) {
                            // Count type uses QuickCountTally screen
                            TallyType.COUNT -> navController.navigate(Screen.QuickCountTally.createRoute(stocktakeId)) {
                                // Each branch pops Main inclusively, so the opened stocktake
                                // replaces the main screen on the back stack and Back does not
                                // return to it.
                                popUpTo(Screen.Main.route) { inclusive = true }
                            }
                            // Length type uses ViewLengthTally screen
                            TallyType.LENGTH -> navController.navigate(Screen.ViewLengthTally.createRoute(stocktakeId)) {
                                popUpTo(Screen.Main.route) { inclusive = true }
                            }
                            // Pack type uses QuickPackTally screen
                            TallyType.PACK -> navController.navigate(Screen.QuickPackTally.createRoute(stocktakeId)) {
                                popUpTo(Screen.Main.route) { inclusive = true }
                            }
                            // Scan type uses ViewScanTally screen
                            TallyType.SCAN -> navController.navigate(Screen.ViewScanTally.createRoute(stocktakeId)) {
                                popUpTo(Screen.Main.route) { inclusive = true }
                            }
                            // Full type uses FullStocktake screen
                            TallyType.FULL -> navController.navigate(Screen.FullStocktake.createRoute(stocktakeId)) {
                                popUpTo(Screen.Main.route) { inclusive = true }
                            }
                        }
                    }
                }
            },
            onSettings = {
                navController.navigate(Screen.Settings.route)
            }
        )
    }
}
