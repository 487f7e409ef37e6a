/*
 * Draws the eye icon for an API key field from a shared visibility flag, which it reads but never
 * changes.
 */
package net.braletec.app.stocktake.ui.screens.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ApiKeyVisibilityIcon(
    apiKeyVisible: MutableState<Boolean>
) {
    // The description names the opposite of the current state, so a visible key reads "Hide key".
    Icon(
        imageVector = if (apiKeyVisible.value) Icons.Default.Visibility else Icons.Default.VisibilityOff,
        contentDescription = if (apiKeyVisible.value) "Hide key" else "Show key"
    )
}
