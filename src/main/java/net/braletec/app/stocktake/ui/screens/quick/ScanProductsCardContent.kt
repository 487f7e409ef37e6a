/*
 * Renders an activity log section from a State of QuickScanTallyUiState, reading logEntries during
 * composition. An empty log shows a placeholder; otherwise up to ten entries appear in a
 * fixed-height scrolling list that jumps to the top when the first entry changes. Content extends
 * ColumnScope, so it must be called from inside a Column's content.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The State itself is held, not its value, so reads of uiState.value inside Content are tracked
 * and trigger recomposition.
 */
internal class ScanProductsCardContent(
    private val uiState: State<QuickScanTallyUiState>
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Activity Log",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(bottom = 8.dp)
            )
            // The list state is remembered only in the non-empty branch, so the scroll position is
            // dropped once the log empties.
            if (uiState.value.logEntries.isEmpty()) {
                Text(
                    text = "No scans yet",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            } else {
                val listState = rememberLazyListState()
                // Jump back to the top whenever a new entry becomes the first one
                LaunchedEffect(uiState.value.logEntries.firstOrNull()) {
                    listState.scrollToItem(0)
                }
                // The fixed 120.dp height bounds the list; entries beyond it scroll inside.
                LazyColumn(
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    modifier = Modifier.height(120.dp)
                ) {
                    // Only the ten most recent entries are shown
                    items(uiState.value.logEntries.take(10)) { entry ->
                        Text(
                            text = entry,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }
    }
}
