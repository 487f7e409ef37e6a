/*
 * Shows the fixed text "Cancel" in the labelLarge style of the given scaled typography, as the
 * content of a button's row.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable

class CancelButtonLabel(
    private val scaledTypography: Typography
) {
    @Composable
    fun RowScope.Label() {
        Text(
            text = "Cancel",
            style = scaledTypography.labelLarge
        )
    }
}
