package net.braletec.app.stocktake.ui.screens.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composer

/**
 * Label for a text button's row content. The RowScope receiver is required by TextButton's content
 * slot but is not used.
 */
private class CancelButtonLabel(
    private val scaledTypography: Typography
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p1: RowScope, p2: Composer, p3: Int) {
        Text(
            text = "Cancel",
            style = scaledTypography.labelLarge
        )
    }
}
