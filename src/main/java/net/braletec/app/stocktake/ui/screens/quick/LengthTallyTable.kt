/*
 * Draws a two-column table: a header row, a divider, then one row per tally in list order, with no
 * sorting here. Taps only hand the tally back to the caller's callbacks, and nothing is changed in
 * this function.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.braletec.app.stocktake.data.database.entities.LengthTally

/**
 * Length and count per row, in the order given. A tap on a row goes to [onEdit], a tap on its
 * count to [onCountClick].
 */
@Composable
internal fun LengthTallyTable(
    tallies: List<LengthTally>,
    onEdit: (LengthTally) -> Unit,
    onCountClick: (LengthTally) -> Unit
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Row(modifier = Modifier.fillMaxWidth()) {
            // Header cells and body cells share the same weight of 1f, so the Length and Count
            // columns split the width evenly and line up.
            Text("Length", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            Text("Count", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
        }
        HorizontalDivider()
        // No keys are given, so each recomposition rebuilds the rows by position in the list.
        tallies.forEach { tally ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onEdit(tally) }
                    .padding(vertical = 8.dp)
            ) {
                // Formats with one decimal in the device's default locale, so 3.6 shows as 3.6m
                // and 4.0 as 4.0m; any further digits are rounded in the label only.
                Text(String.format("%.1fm", tally.length), modifier = Modifier.weight(1f))
                // The count cell has its own clickable, so a tap on it goes to onCountClick and
                // not to onEdit.
                Text(
                    text = tally.count.toString(),
                    modifier = Modifier
                        .weight(1f)
                        .clickable { onCountClick(tally) },
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}
