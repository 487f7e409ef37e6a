/*
 * Supplies the fixed "Comment" label text as a composable lambda, styled with the bodyMedium slot
 * of the typography given at construction.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable

/**
 * Composable lambda for comment field label.
 */
internal class CommentLabel(
    private val scaledTypography: Typography
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text("Comment", style = scaledTypography.bodyMedium)
    }
}
