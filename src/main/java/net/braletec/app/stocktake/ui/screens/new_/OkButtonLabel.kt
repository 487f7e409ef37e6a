/*
 * Shows "OK" as label content; its RowScope receiver lets it fill a row-based slot.
 */
package net.braletec.app.stocktake.ui.screens.new_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val OkButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "OK",
    )
}
