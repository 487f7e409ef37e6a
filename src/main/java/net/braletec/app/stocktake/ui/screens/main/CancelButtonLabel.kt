/*
 * Builds the Cancel label as a Row-scoped composable lambda, styled with the caller's scaled
 * typography.
 */
package net.braletec.app.stocktake.ui.screens.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable

fun CancelButtonLabel(
    scaledTypography: Typography,
): @Composable RowScope.() -> Unit = {
    Text("Cancel", style = scaledTypography.labelLarge)
}
