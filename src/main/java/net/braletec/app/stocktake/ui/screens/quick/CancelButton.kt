/*
 * Wraps a Compose text button as a reusable composable lambda with no arguments; a click calls
 * playButtonSound with the stored flag and sound manager, then sets the shared showEditDialog
 * state to false.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import net.braletec.app.stocktake.util.SoundManager

/**
 * Composable lambda for cancel button in edit stocktake dialog.
 */
internal class CancelButton(
    private val buttonSoundsEnabled: Boolean,
    private val soundManager: SoundManager,
    private val showEditDialog: MutableState<Boolean>,
    private val scaledTypography: Typography
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = {
                playButtonSound(buttonSoundsEnabled, soundManager)
                showEditDialog.value = false
            }
        ) {
            Text("Cancel", style = scaledTypography.labelLarge)
        }
    }
}
