/*
 * Draws the tally card body: a header row with the running total, an undo button and a view
 * toggle, above a fixed-height scrolling log. Every value shown is read from uiState, so the card
 * follows the view model's state on recomposition. Undo is forwarded to the view model, while the
 * toggle only flips the isExtendedView flag passed in by the caller. The log's scroll position is
 * held in logListState, which also comes from the caller.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import net.braletec.app.stocktake.R

/**
 * Declared on ColumnScope, so it can only be called inside a column; its own content is laid out
 * in the nested Column below.
 */
@Composable
internal fun ColumnScope.TallyCardContent(
    uiState: State<QuickLengthTallyUiState>,
    viewModel: QuickLengthTallyViewModel,
    isExtendedView: MutableState<Boolean>,
    logListState: LazyListState
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // "%.1f" keeps one decimal, so a total of 12.34 shows as "Total Length: 12.3m";
            // String.format without a locale uses the device default, which may print a comma as
            // the decimal separator.
            Text(
                text = "Total Length: ${String.format("%.1f", uiState.value.totalLength)}m",
                style = MaterialTheme.typography.headlineSmall
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                IconButton(
                    onClick = { viewModel.onUndo() },
                    colors = IconButtonDefaults.iconButtonColors(
                        containerColor = MaterialTheme.colorScheme.secondary,
                        contentColor = if (uiState.value.canUndo) {
                            MaterialTheme.colorScheme.onSecondary
                        } else {
                            MaterialTheme.colorScheme.onSecondary.copy(alpha = 0.6f)
                        }
                    ),
                    enabled = uiState.value.canUndo
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_action_undo),
                        contentDescription = "Undo Last Entry"
                    )
                }
                // Only the flag is flipped here; the icon and its description below read the same
                // flag, and the caller sees the change because the state object is shared.
                IconButton(
                    onClick = {
                        isExtendedView.value = !isExtendedView.value
                    },
                    colors = IconButtonDefaults.iconButtonColors(
                        containerColor = MaterialTheme.colorScheme.secondary,
                        contentColor = MaterialTheme.colorScheme.onSecondary
                    )
                ) {
                    // The icon shows the action a tap will perform: collapse while extended,
                    // expand while compact.
                    Icon(
                        painter = painterResource(
                            id = if (isExtendedView.value) R.drawable.ic_action_collapse else R.drawable.ic_action_expand
                        ),
                        contentDescription = if (isExtendedView.value) "Switch to Compact View" else "Switch to Extended View"
                    )
                }
            }
        }

        // The fixed 100dp height stops the log from growing with its entries; longer logs scroll
        // inside this box.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .height(100.dp),
            state = logListState
        ) {
            // Each log entry is a plain string drawn as one text row; no key is given, so rows are
            // tracked by position.
            items(uiState.value.logEntries) { entry ->
                Text(
                    text = entry,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(vertical = 0.dp)
                )
            }
        }
    }
}
