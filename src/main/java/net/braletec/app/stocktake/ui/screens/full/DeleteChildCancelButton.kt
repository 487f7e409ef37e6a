/*
 * Cancel button for the delete-child prompt: clicking only resets the shared MutableState to null
 * and makes no delete call.
 */
package net.braletec.app.stocktake.ui.screens.full

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import net.braletec.app.stocktake.data.database.entities.Stocktake

@Composable
fun DeleteChildCancelButton(showDeleteChildDialog: MutableState<Stocktake?>) {
    TextButton(onClick = { showDeleteChildDialog.value = null }) {
        Text("Cancel")
    }
}
