/*
 * Returns a composable lambda that lists one full-width button per TallyType, each labelled with a
 * readable name. A tap passes the chosen type to the navigation callback and then sets the shared
 * showNewStocktakeDialog flag to false, so the dialog closes. The lambda itself holds no state:
 * the flag and the callback come from the caller, and the text style comes from the scaled
 * typography.
 */
package net.braletec.app.stocktake.ui.screens.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.braletec.app.stocktake.data.database.entities.TallyType

// Dialog for adding new tally
fun MainScreenNewTallyButtons(
    onNavigateToNewStocktake: (TallyType) -> Unit,
    showNewStocktakeDialog: MutableState<Boolean>,
    scaledTypography: Typography,
): @Composable () -> Unit = {
    // Tally creation options list
    val tallyTypes = TallyType.values()

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Buttons appear in the enum's declaration order, because values() returns the constants
        // in that order.
        tallyTypes.forEach { tallyType ->
            Button(
                onClick = {
                    // Always navigate to new stocktake page
                    onNavigateToNewStocktake(tallyType)
                    showNewStocktakeDialog.value = false
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                ),
            ) {
                // The when is used as an expression, so it must cover every TallyType. Adding a
                // constant without a label here fails to compile.
                Text(
                    text = when (tallyType) {
                        TallyType.COUNT -> "Count Tally"
                        TallyType.LENGTH -> "Length Tally"
                        TallyType.PACK -> "Pack Tally"
                        TallyType.SCAN -> "Scan Tally"
                        TallyType.FULL -> "Full Stocktake"
                    },
                    style = scaledTypography.bodyLarge
                )
            }
        }
    }
}
