/*
 * Draws a back-arrow icon button that calls onNavigateBack when tapped. The arrow is
 * auto-mirrored, so it flips in right-to-left layouts, and "Back" labels it for accessibility
 * services.
 */
package net.braletec.app.stocktake.ui.screens.new_

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
fun NewStocktakeNavigationIcon(onNavigateBack: () -> Unit) {
    IconButton(onClick = onNavigateBack) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back"
        )
    }
}
