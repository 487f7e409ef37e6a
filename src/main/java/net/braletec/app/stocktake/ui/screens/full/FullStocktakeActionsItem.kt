/*
 * Draws the selection toolbar of the full stocktake list: a hint, buttons to select every child
 * that currently passes the filters or to clear the selection, and a full-width button that marks
 * the selected children as exported. Each action goes straight to the view model. The composable
 * keeps no state of its own, so the caller must pass the current selected count and filtered list
 * on every recomposition.
 */
package net.braletec.app.stocktake.ui.screens.full

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import net.braletec.app.stocktake.ui.screens.main.StocktakeWithTotals

@Composable
fun LazyItemScope.FullStocktakeActionsItem(
    selectedCount: Int,
    filteredChildStocktakes: List<StocktakeWithTotals>,
    viewModel: FullStocktakeViewModel
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Long-press or tap to select. Filters apply to the list only.",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // Only the ids of children that pass the filter are sent, so children hidden by the
            // filter are not selected. The button is disabled when the filtered list is empty.
            TextButton(
                onClick = { viewModel.selectAllVisible(filteredChildStocktakes.map { it.stocktake.id }) },
                enabled = filteredChildStocktakes.isNotEmpty()
            ) { Text("Select all") }
            TextButton(
                onClick = { viewModel.clearSelectedChildren() }
            ) { Text("Clear") }
        }
        // Disabled while the count is zero, so the view model is asked to export only when at
        // least one child is selected.
        OutlinedButton(
            onClick = { viewModel.markSelectedAsExported() },
            modifier = Modifier.fillMaxWidth(),
            enabled = selectedCount > 0
        ) {
            MarkAsExportedLabel(selectedCount)
        }
    }
}

@Composable
private fun MarkAsExportedLabel(selectedCount: Int) {
    // Shows the count in brackets: with 3 selected children the label reads "Mark as exported
    // (3)".
    Text("Mark as exported ($selectedCount)")
}
