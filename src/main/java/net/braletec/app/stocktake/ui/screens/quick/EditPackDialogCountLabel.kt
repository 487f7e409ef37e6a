/*
 * Draws the edited pack's count result in the onSurfaceVariant colour; newPack.countResult must be
 * non-null here, since !! throws otherwise.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class EditPackDialogCountLabel(private val newPack: NewPackState) {
    @Composable operator fun invoke() {
        Text(
            text = newPack.countResult!!,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
