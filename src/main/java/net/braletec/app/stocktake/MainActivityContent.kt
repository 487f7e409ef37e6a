package net.braletec.app.stocktake

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.braletec.app.stocktake.data.database.dao.StocktakeDao
import net.braletec.app.stocktake.ui.navigation.Screen
import net.braletec.app.stocktake.ui.screens.quick.ViewLengthTallyScreen
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModelFactory

/**
 * Builds the app's whole navigation graph; every screen gets its DAOs and the activity from here
 * rather than creating its own.
 */
internal class MainActivityContent(private val activity: MainActivity) {
    @Composable
    operator fun invoke() {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            // Get the NavController
            val navController = rememberNavController()
            // The cast assumes the manifest declares StockTakeApplication as the application
            // class; any other class makes this throw a ClassCastException.
            val application = activity.application as StockTakeApplication
            val dao = application.database.stocktakeDao()
            val tallyDao = application.database.tallyDao()
            // One scope, remembered across recompositions, is shared by every screen below so
            // their launched work lives as long as this Surface stays composed. Its work resumes on
            // the main thread, where navigation must run after a DAO call.
            val coroutineScope = rememberCoroutineScope { Dispatchers.Main }

            // Navigation host
            NavHost(
                navController = navController,
                startDestination = Screen.Main.route
            ) {
                // Main screen
                composable(Screen.Main.route) {
                    // Main is the start destination, so it is the root that the inclusive pop in
                    // navigateFromStocktake replaces.
                    MainRouteContent(dao, tallyDao, activity, navController, coroutineScope).Content()
                }

                // Settings screen
                composable(Screen.Settings.route) {
                    SettingsRoute(navController, activity)(this, it)
                }

                // New stocktake screen
                composable(
                    route = Screen.NewStocktake.route,
                    arguments = listOf(
                        navArgument("tallyType") { type = NavType.StringType },
                        navArgument("parentId") { type = NavType.LongType; defaultValue = 0L }
                    )
                ) {
                    // parentId defaults to 0 when this screen is opened without a parent, so 0
                    // stands for a top-level stocktake.
                    NewStocktakeRoute(navController, activity, dao)(this, it)
                }

                // Quick Count Tally screen
                composable(
                    route = Screen.QuickCountTally.route,
                    arguments = listOf(
                        navArgument("stocktakeId") { type = NavType.LongType; defaultValue = 0L }
                    )
                ) {
                    QuickCountTallyRoute(navController, activity, dao, coroutineScope)(this, it)
                }

                // View Length Tally screen
                composable(
                    route = Screen.ViewLengthTally.route,
                    arguments = listOf(
                        navArgument("stocktakeId") { type = NavType.LongType; defaultValue = 0L }
                    )
                ) { backStackEntry ->
                    val stocktakeId = backStackEntry.arguments?.getLong("stocktakeId") ?: 0L
                    // Zero is the default when no stocktakeId is passed, so it is taken to mean
                    // "no stocktake" and the screen renders nothing rather than loading a
                    // non-existent record.
                    if (stocktakeId != 0L) {
                        // Create a SettingsViewModel using the factory
                        val settingsViewModelFactory = SettingsViewModelFactory(activity)
                        // viewModel() scopes the instance to this back stack entry, so the factory
                        // only builds a SettingsViewModel the first time; later recompositions get
                        // the same instance.
                        val settingsViewModel: SettingsViewModel = viewModel(factory = settingsViewModelFactory)

                        ViewLengthTallyScreen(
                            stocktakeId = stocktakeId,
                            onNavigateBack = {
                                // Get the stocktake to see if it has a parent ID
                                navigateFromStocktake(coroutineScope, dao, stocktakeId, navController)
                            },
                            onNavigateToEnter = {
                                // Navigate to edit screen
                                navController.navigate(Screen.EnterLengthTally.createRoute(stocktakeId)) {
                                    // Single top stops repeated edit taps from pushing several
                                    // copies of the edit screen when it is already on top.
                                    launchSingleTop = true
                                }
                            },
                            settingsViewModel = settingsViewModel
                        )
                    }
                }

                // Enter Length Tally screen
                composable(
                    route = Screen.EnterLengthTally.route,
                    arguments = listOf(
                        navArgument("stocktakeId") { type = NavType.LongType; defaultValue = 0L }
                    )
                ) {
                    EnterLengthRouteContent(activity, navController).Content(it)
                }

                // Quick Pack Tally screen
                composable(
                    route = Screen.QuickPackTally.route,
                    arguments = listOf(
                        navArgument("stocktakeId") { type = NavType.LongType; defaultValue = 0L }
                    )
                ) {
                    QuickPackTallyDestination(activity, coroutineScope, dao, navController)(this, it)
                }

                // Full Stocktake screen
                composable(
                    route = Screen.FullStocktake.route,
                    arguments = listOf(
                        navArgument("stocktakeId") { type = NavType.LongType; defaultValue = 0L }
                    )
                ) {
                    FullStocktakeDestination(dao, tallyDao, activity, navController)(this, it)
                }

                // View Scan Tally screen
                composable(
                    route = Screen.ViewScanTally.route,
                    arguments = listOf(
                        navArgument("stocktakeId") { type = NavType.LongType; defaultValue = 0L }
                    )
                ) {
                    ViewScanTallyDestination(activity, coroutineScope, dao, navController)(this, it)
                }

                // Scan Products screen
                composable(
                    route = Screen.ScanProducts.route,
                    arguments = listOf(
                        navArgument("stocktakeId") { type = NavType.LongType; defaultValue = 0L }
                    )
                ) {
                    ScanProductsRoute(navController)(this, it)
                }
            }
        }
    }
}

/**
 * Navigate from a stocktake screen back to the appropriate parent screen.
 * If the stocktake has a parent, navigate to FullStocktake; otherwise navigate to Main.
 */
private fun navigateFromStocktake(
    coroutineScope: CoroutineScope,
    dao: StocktakeDao,
    stocktakeId: Long,
    navController: NavHostController
) {
    // The lookup runs on the composition-scoped coroutine scope, so navigation happens after the
    // DAO call returns; if this composable leaves composition first, the scope is cancelled and no
    // navigation occurs.
    coroutineScope.launch {
        val stocktake = dao.getStocktakeById(stocktakeId)
        val parentId = stocktake?.parentStocktakeId

        // A missing stocktake (null from the DAO) is treated the same as one without a parent, so
        // the user always lands on Main rather than being stranded.
        if (parentId != null) {
            // Navigate to the parent FullStocktake screen
            navController.navigate(Screen.FullStocktake.createRoute(parentId)) {
                // Popping to the parent's FullStocktake route, inclusive, drops that existing
                // entry and the child screens above it; navigate then adds the one
                // FullStocktake entry for the parent on top.
                popUpTo(Screen.FullStocktake.createRoute(parentId)) {
                    inclusive = true
                }
            }
        } else {
            // Navigate to Main screen
            navController.navigate(Screen.Main.route) {
                // Inclusive pop removes the existing Main entry before the new one is pushed, so
                // Main ends up once on the back stack instead of stacking duplicates.
                popUpTo(Screen.Main.route) {
                    inclusive = true
                }
            }
        }
    }
}
