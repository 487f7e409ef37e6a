/*
 * Shows the length-entry tally screen for the stocktake ID carried in a navigation back-stack
 * entry. Back navigation is wired to the NavHostController, and the screen gets a settings view
 * model built from the activity.
 */
package net.braletec.app.stocktake

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.braletec.app.stocktake.ui.screens.quick.EnterLengthTallyScreen
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModelFactory

internal class EnterLengthRouteContent(
    private val activity: MainActivity,
    private val navController: NavHostController
) {
    @Composable
    fun Content(backStackEntry: NavBackStackEntry) {
        // Nothing is rendered when the entry has no arguments. Bundle.getLong also returns 0L for
        // a missing key, so the next check treats 0L as no stocktake.
        val stocktakeId = backStackEntry.arguments?.getLong("stocktakeId") ?: return
        if (stocktakeId == 0L) return

        val settingsViewModel: SettingsViewModel = viewModel(
            factory = SettingsViewModelFactory(activity)
        )

        EnterLengthTallyScreen(
            stocktakeId = stocktakeId,
            onNavigateBack = { navController.navigateUp() },
            settingsViewModel = settingsViewModel
        )
    }
}
