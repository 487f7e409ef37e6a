/*
 * Shows a floating action button whose click sets the shared showAddPackDialog state to true, so
 * the screen reading that state opens its add-pack dialog.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.FloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class QuickPackAddFab(private val showAddPackDialog: MutableState<Boolean>) {
    @Composable operator fun invoke() {
        FloatingActionButton(onClick = {
            showAddPackDialog.value = true
        }, content = ComposableSingletonsQuickPackTallyScreenKt.addPackIcon)
    }
}
