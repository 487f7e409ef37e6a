/*
 * Draws "Save" in the scaled labelLarge style; the RowScope receiver allows calls only from
 * row-scoped content such as a button's.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable

// Content of the save TextButton.
@Composable
internal fun RowScope.QuickCountTallySaveLabel(
    scaledTypography: Typography
) {
    Text("Save", style = scaledTypography.labelLarge)
}
