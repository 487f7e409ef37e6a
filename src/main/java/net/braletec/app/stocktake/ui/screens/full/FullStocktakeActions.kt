/*
 * Draws the screen's top-bar actions inside a Row. Each button only sets a shared MutableState
 * flag to true, so the code that reads the flag shows the dialog and clears it. The edit button
 * always appears, and the export button appears only when export is allowed and no export is
 * running.
 */
package net.braletec.app.stocktake.ui.screens.full

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class FullStocktakeActions(private val uiState: State<FullStocktakeUiState>, private val canExportAll: Boolean, private val showExportDialog: MutableState<Boolean>, private val showEditDialog: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        // Export button
        if (canExportAll && !uiState.value.isExporting) {
            // Because uiState.value is read during composition, a change in isExporting recomposes
            // this row, which hides the button during an export.
            IconButton(onClick = { showExportDialog.value = true }) {
                androidx.compose.material3.Icon(
                    androidx.compose.material.icons.Icons.Default.Upload,
                    contentDescription = "Export to Google Sheets"
                )
            }
        }

        // Edit button
        IconButton(onClick = { showEditDialog.value = true }) {
            androidx.compose.material3.Icon(
                androidx.compose.material.icons.Icons.Default.Edit,
                contentDescription = "Edit stocktake details"
            )
        }
    }
}
