/*
 * Shows an error string fixed at construction as bodyMedium text; the stored error never changes,
 * so a different message needs a new ErrorText instance.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable

/**
 * Composable lambda for error text in export error dialog.
 */
internal class ErrorText(
    private val error: String,
    private val scaledTypography: Typography
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = error,
            style = scaledTypography.bodyMedium
        )
    }
}
