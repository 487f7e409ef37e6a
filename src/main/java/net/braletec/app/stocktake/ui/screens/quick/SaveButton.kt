/*
 * Builds the save text button as a composable lambda; one click calls playButtonSound, then
 * viewModel.onUpdateStocktake, then sets showEditDialog to false, and QuickCountTallySaveLabel
 * draws the button content with the stored typography.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import net.braletec.app.stocktake.util.SoundManager

/**
 * Composable lambda for save button.
 */
internal class SaveButton(
    private val viewModel: QuickCountTallyViewModel,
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
                viewModel.onUpdateStocktake()
                showEditDialog.value = false
            }
        ) {
            QuickCountTallySaveLabel(scaledTypography)
        }
    }
}
