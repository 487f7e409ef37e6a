/*
 * Shows a full-width column of buttons, one per tally type, for starting a new child stocktake
 * from the current one. A click reads the stocktake from the UI state at that moment. If it is
 * non-null, its id and the chosen type go to the navigation callback. Either way, the dialog flag
 * is then set to false, so the dialog closes even when no stocktake is loaded.
 */
package net.braletec.app.stocktake.ui.screens.full

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.braletec.app.stocktake.data.database.entities.TallyType

@Composable
fun TallyTypeButtons(
    uiState: State<FullStocktakeUiState>,
    onNavigateToNewChildStocktake: (Long, TallyType) -> Unit,
    showNewChildStocktakeDialog: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // FULL is left out of this list, so only four buttons appear, in this order.
        listOf(
            TallyType.COUNT,
            TallyType.LENGTH,
            TallyType.PACK,
            TallyType.SCAN
        ).forEach { tallyType ->
            Button(
                onClick = {
                    uiState.value.stocktake?.let { onNavigateToNewChildStocktake(it.id, tallyType) }
                    showNewChildStocktakeDialog.value = false
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    contentColor = MaterialTheme.colorScheme.onPrimaryContainer
                )
            ) {
                Text(
                    text = when (tallyType) {
                        TallyType.COUNT -> "Count Tally"
                        TallyType.LENGTH -> "Length Tally"
                        TallyType.PACK -> "Pack Tally"
                        TallyType.SCAN -> "Scan Tally"
                        // This branch is never reached from the list above, but the when must
                        // cover every TallyType value to compile as an expression.
                        TallyType.FULL -> "Full Stocktake"
                    }
                )
            }
        }
    }
}
