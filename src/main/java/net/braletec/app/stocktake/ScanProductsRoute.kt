/*
 * Shows the product scanning screen for the stocktake named in the navigation arguments and passes
 * that ID on as the tally ID. A missing or zero ID composes nothing, and back simply moves up.
 */
package net.braletec.app.stocktake

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.braletec.app.stocktake.ui.screens.quick.ScanProductsScreen

/**
 * Route for scan products screen
 */
internal class ScanProductsRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val stocktakeId = backStackEntry.arguments?.getLong("stocktakeId")?.takeIf { it != 0L } ?: return
        ScanProductsScreen(
            tallyId = stocktakeId,
            onNavigateBack = { navController.navigateUp() }
        )
    }
}
