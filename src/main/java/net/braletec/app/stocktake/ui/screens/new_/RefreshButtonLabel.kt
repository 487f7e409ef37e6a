/*
 * Shows "Refresh" as label content with a RowScope receiver, so it fits row-based slots.
 */
package net.braletec.app.stocktake.ui.screens.new_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val RefreshButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Refresh",
    )
}
