/*
 * Composable value giving the fixed label for an optional comment.
 */
package net.braletec.app.stocktake.ui.screens.new_

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val OptionalCommentLabel: @Composable () -> Unit = {
    Text(
        text = "Comment (optional)",
    )
}
