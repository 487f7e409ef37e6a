package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Summary card of the count screen: the stocktake's name and the running count.
@Composable
internal fun QuickCountSummaryCard(typography: Typography, uiState: QuickCountTallyUiState) {
    Column(modifier = Modifier.padding(16.dp)) {
        // A null stocktake shows an empty title rather than failing.
        Text(uiState.stocktake?.name ?: "", style = typography.titleLarge)
        Text("Count: ${uiState.currentCount}", style = typography.displayMedium)
    }
}

// Log card: the view model's log entries in a box of fixed height that the screen scrolls to the end.
@Composable
internal fun QuickCountLogCard(
    typography: Typography,
    isTabletMode: Boolean,
    logScrollState: ScrollState,
    uiState: QuickCountTallyUiState
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text("Log", style = typography.titleMedium)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (isTabletMode) 240.dp else 160.dp)
                .verticalScroll(logScrollState)
        ) {
            // Column is not lazy, so every log entry is composed, however long the log grows.
            uiState.logEntries.forEach { Text(it, style = typography.bodySmall) }
        }
    }
}
