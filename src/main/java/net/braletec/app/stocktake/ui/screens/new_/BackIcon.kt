/*
 * Shows the filled back-arrow icon with the accessibility description "Back", as a reusable
 * composable value.
 */
package net.braletec.app.stocktake.ui.screens.new_

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val BackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.ArrowBack,
        contentDescription = "Back",
    )
}
