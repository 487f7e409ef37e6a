/*
 * Draws a back icon button; a tap first passes the sound flag and manager to playButtonSound, then
 * calls onNavigateBack, so the sound request always comes before navigation.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import net.braletec.app.stocktake.util.SoundManager

@Composable
internal fun EnterLengthTallyBackButton(
    onNavigateBack: () -> Unit,
    buttonSoundsEnabled: Boolean,
    soundManager: SoundManager,
    isTabletMode: Boolean,
    playButtonSound: (Boolean, SoundManager) -> Unit
) {
    IconButton(
        onClick = {
            playButtonSound(buttonSoundsEnabled, soundManager)
            onNavigateBack()
        }
    ) {
        EnterLengthTallyBackIcon(isTabletMode)
    }
}
