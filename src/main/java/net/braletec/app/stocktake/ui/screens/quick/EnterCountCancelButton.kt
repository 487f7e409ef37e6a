/*
 * Draws a text button that dismisses the enter-count dialog without submitting anything. On click
 * it passes the sound flag and manager to playButtonSound, hides the dialog and empties the typed
 * count.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import net.braletec.app.stocktake.util.SoundManager

class EnterCountCancelButton(
    private val buttonSoundsEnabled: Boolean,
    private val soundManager: SoundManager,
    private val showEnterCountDialog: MutableState<Boolean>,
    private val enteredCount: MutableState<String>,
    private val scaledTypography: Typography
) {
    @Composable
    operator fun invoke() {
        // Both states are shared with whoever owns the dialog, so writing them here closes it and
        // resets the field on their next recomposition.
        TextButton(
            onClick = {
                playButtonSound(buttonSoundsEnabled, soundManager)
                showEnterCountDialog.value = false
                enteredCount.value = ""
            }
        ) {
            CancelButtonLabel(scaledTypography = scaledTypography).run { Label() }
        }
    }
}
