package net.braletec.app.stocktake.ui.screens.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable

/**
 * Only the label is supplied here; the button that uses it does the deleting.
 */
fun DeleteConfirmLabel(
    scaledTypography: Typography,
): @Composable RowScope.() -> Unit = {
    Text("Delete", style = scaledTypography.labelLarge)
}
