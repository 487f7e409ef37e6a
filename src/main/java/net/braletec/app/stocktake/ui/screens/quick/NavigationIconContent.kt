package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Composable block that renders the navigation icon (IconButton) in the top bar.
 */
internal class NavigationIconContent(private val onNavigateBack: () -> Unit) {
    /**
     * Tapping the button only calls onNavigateBack; any state the caller needs saved must be
     * handled in that callback.
     */
    @Composable
    operator fun invoke() {
        IconButton(onClick = onNavigateBack) { Icon(Icons.AutoMirrored.Default.ArrowBack, "Back") }
    }
}
