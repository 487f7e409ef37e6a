/*
 * Builds a column listing each scanned tally's PLU and count from the UI state. A long press on a
 * row writes that tally and its current count into the shared edit state. The title, Cancel and
 * Confirm composables read that state, and those buttons later clear it.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import net.braletec.app.stocktake.data.database.entities.ScanTally

/**
 * Returns a composable lambda for a ColumnScope slot rather than drawing directly, so uiState is
 * read only when the lambda runs.
 */
internal fun scanTallyColumnContent(
    uiState: State<QuickScanTallyUiState>,
    showCountEditDialog: MutableState<ScanTally?>,
    newCount: MutableState<String>
): @Composable (ColumnScope.() -> Unit) = {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            "Scanned Products",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(bottom = 8.dp)
        )
        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Reading uiState.value here makes the list recompose when the tallies change.
            items(uiState.value.scanTallies) { tally ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .combinedClickable(
                            onClick = {},
                            onLongClick = {
                                showCountEditDialog.value = tally
                                newCount.value = tally.count.toString()
                            }
                        ),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Weight 1f gives the PLU the spare width and pushes the count to the right
                    // edge.
                    Text(
                        tally.plu,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Text(
                        tally.count.toString(),
                        textAlign = TextAlign.End,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                // items never runs on an empty list, so last() is reached only when a tally
                // exists; the equality test leaves out the divider after the final row.
                if (tally != uiState.value.scanTallies.last()) {
                    HorizontalDivider()
                }
            }
        }
    }
}
