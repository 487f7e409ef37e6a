/*
 * Shows the export button's caption, switching to the upload wording when isStockTools is true.
 */
package net.braletec.app.stocktake.ui.screens.full

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class ExportButtonLabel(
    val isStockTools: Boolean,
) {
    @Composable
    fun Content() {
        Text(if (isStockTools) "Upload to Stock Tools" else "Export")
    }
}
