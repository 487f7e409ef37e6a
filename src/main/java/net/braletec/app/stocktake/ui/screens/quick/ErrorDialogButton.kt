/*
 * Provides an "OK" text button as a composable lambda that closes the error dialog by writing null
 * to the shared MutableState<String?>.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Composable lambda for OK button in error dialog.
 */
internal class ErrorDialogButton(
    private val showErrorDialog: MutableState<String?>,
    private val scaledTypography: Typography
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Unlike CancelButton, no button sound is played before the state is cleared.
        TextButton(onClick = { showErrorDialog.value = null }) {
            Text("OK", style = scaledTypography.labelLarge)
        }
    }
}
