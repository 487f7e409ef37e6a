/*
 * Caption for the selected tallies button. It shows a long-press hint when nothing is selected,
 * and otherwise the count, adding "files" outside Stock Tools mode, as in "Selected tallies (3
 * files)".
 */
package net.braletec.app.stocktake.ui.screens.full

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class SelectedTalliesLabel(
    val selectedCount: Int,
    val isStockTools: Boolean,
) {
    @Composable
    fun RowScope.Content() {
        Text(if (selectedCount == 0) "Selected tallies (long-press to select)" else if (isStockTools) "Selected tallies ($selectedCount)" else "Selected tallies ($selectedCount files)")
    }
}
