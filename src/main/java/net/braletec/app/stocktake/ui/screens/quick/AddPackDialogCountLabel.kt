/*
 * Shows a new pack's count result as secondary-coloured text; only invoke it when
 * newPack.countResult is non-null, or !! throws.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class AddPackDialogCountLabel(private val newPack: NewPackState) {
    @Composable operator fun invoke() {
        Text(
            text = newPack.countResult!!,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
