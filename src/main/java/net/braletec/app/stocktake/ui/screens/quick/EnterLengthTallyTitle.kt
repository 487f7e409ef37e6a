/*
 * Shows the fixed screen title in the title-large style of the caller's scaled typography.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable

@Composable
internal fun EnterLengthTallyTitle(scaledTypography: Typography) {
    Text(
        text = "Enter Length Tally",
        style = scaledTypography.titleLarge
    )
}
