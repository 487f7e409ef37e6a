/*
 * Renders the settings back arrow as an icon button that hands every tap straight to the caller's
 * onNavigateBack, keeping no state of its own.
 */
package net.braletec.app.stocktake.ui.screens.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun SettingsBackButtonContent(
    onNavigateBack: () -> Unit
) {
    // The AutoMirrored arrow flips for right-to-left layouts.
    IconButton(
        onClick = onNavigateBack,
        content = {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back"
            )
        }
    )
}
