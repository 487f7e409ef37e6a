/*
 * Composable value drawing the filled check-mark icon, which accessibility services announce as
 * "Create Stocktake".
 */
package net.braletec.app.stocktake.ui.screens.new_

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val CreateStocktakeIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Check,
        contentDescription = "Create Stocktake",
    )
}
