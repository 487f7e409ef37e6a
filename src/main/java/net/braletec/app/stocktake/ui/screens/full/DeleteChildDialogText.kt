/*
 * Builds the confirmation sentence for deleting a child stocktake, with its name wrapped in
 * escaped double quotes.
 */
package net.braletec.app.stocktake.ui.screens.full

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import net.braletec.app.stocktake.data.database.entities.Stocktake

@Composable
fun DeleteChildDialogText(child: Stocktake) {
    Text("Are you sure you want to delete \"${child.name}\"?")
}
