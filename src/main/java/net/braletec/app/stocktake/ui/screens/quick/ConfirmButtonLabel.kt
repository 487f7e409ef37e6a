package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable

/**
 * Label for the confirm button of the count dialog, the twin of CancelButtonLabel.
 */
class ConfirmButtonLabel(
    private val scaledTypography: Typography
) {
    @Composable
    fun RowScope.Label() {
        // Style comes from the passed-in scaledTypography rather than MaterialTheme, so the label
        // scales with it.
        Text(
            text = "OK",
            style = scaledTypography.labelLarge
        )
    }
}
