package net.braletec.app.stocktake

import android.content.pm.ActivityInfo
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.braletec.app.stocktake.ui.navigation.Screen
import net.braletec.app.stocktake.ui.screens.settings.SettingsScreen
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModelFactory

/**
 * Route for settings screen
 */
internal class SettingsRoute(
    private val navController: NavHostController,
    private val activity: MainActivity
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A new factory is built on each recomposition, but viewModel() only uses it the first
        // time and returns the stored instance afterwards. The instance is the main screen's, so
        // what is changed here shows there on return.
        val settingsViewModelFactory = SettingsViewModelFactory(activity)
        val settingsViewModel: SettingsViewModel = viewModel(
            viewModelStoreOwner = navController.getBackStackEntry(Screen.Main.route),
            factory = settingsViewModelFactory
        )

        // The orientation is re-applied whenever the collected state changes, so toggling the lock
        // setting takes effect while this screen is showing.
        if (settingsViewModel.uiState.collectAsState().value.lockScreenRotation) {
            activity.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        SettingsScreen(
            viewModel = settingsViewModel,
            onNavigateBack = { navController.navigateUp() }
        )
    }
}
