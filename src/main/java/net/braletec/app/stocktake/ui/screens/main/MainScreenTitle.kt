/*
 * Returns the app title text as a composable lambda, styled titleLarge from the scaled typography.
 */
package net.braletec.app.stocktake.ui.screens.main

import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable

fun MainScreenTitle(
    scaledTypography: Typography,
): @Composable () -> Unit = {
    Text("StockTake", style = scaledTypography.titleLarge)
}
