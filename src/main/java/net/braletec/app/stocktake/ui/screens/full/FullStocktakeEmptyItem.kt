/*
 * Shows the placeholder for an empty list and picks its message from the state. With no child
 * stocktakes at all, it says none exist yet. Otherwise, children exist but the filter hides every
 * one.
 */
package net.braletec.app.stocktake.ui.screens.full

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.FullStocktakeEmptyItem(uiState: State<FullStocktakeUiState>) {
    // The state value is read during composition, so the message recomposes when the state
    // changes.
    Text(
        text = if (uiState.value.childStocktakesWithTotals.isEmpty())
            "No child stocktakes yet" else "No tallies match the filter",
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium
    )
}
