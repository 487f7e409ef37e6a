/*
 * Draws the text button that submits the enter-count dialog. The typed text is parsed as an
 * integer, and only a successful parse reaches the view model, followed by closing the dialog and
 * clearing the field.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import net.braletec.app.stocktake.util.SoundManager

class EnterCountConfirmButton(
    private val buttonSoundsEnabled: Boolean,
    private val soundManager: SoundManager,
    private val enteredCount: MutableState<String>,
    private val viewModel: QuickCountTallyViewModel,
    private val showEnterCountDialog: MutableState<Boolean>,
    private val scaledTypography: Typography
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                playButtonSound(buttonSoundsEnabled, soundManager)
                // Non-numeric input leaves the dialog open
                enteredCount.value.toIntOrNull()?.let { count ->
                    viewModel.onEnterCount(count)
                    // Example: "42" calls onEnterCount(42) and closes the dialog. "-3" also parses
                    // and is passed on. An empty field or "3000000000", which is beyond Int range,
                    // gives null, so none of these lines run.
                    showEnterCountDialog.value = false
                    enteredCount.value = ""
                }
            }
        ) {
            ConfirmButtonLabel(scaledTypography = scaledTypography).run { Label() }
        }
    }
}
