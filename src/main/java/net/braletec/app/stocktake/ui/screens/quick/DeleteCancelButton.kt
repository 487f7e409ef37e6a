/*
 * Draws a cancel text button for a shared MutableState holding a PackTally. Clicking only writes
 * null into that state, dropping the held tally without deleting anything.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import net.braletec.app.stocktake.data.database.entities.PackTally

internal class DeleteCancelButton(val showDeleteDialog: MutableState<PackTally?>) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = {
            showDeleteDialog.value = null
        }, content = ComposableSingletonsQuickPackTallyScreenKt.deleteCancelButtonText)
    }
}
