/*
 * Caption for the non-exported tallies button: the count, followed by "files" only outside Stock
 * Tools mode, as in "(2 files)".
 */
package net.braletec.app.stocktake.ui.screens.full

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class NonExportedTalliesLabel(
    val isStockTools: Boolean,
    val talliesNeedingExport: Int,
) {
    /**
     * Defined on RowScope so it can be called from a button's content lambda.
     */
    @Composable
    fun RowScope.Content() {
        Text(if (isStockTools) "Non-exported / changed tallies ($talliesNeedingExport)" else "Non-exported / changed tallies ($talliesNeedingExport files)")
    }
}
