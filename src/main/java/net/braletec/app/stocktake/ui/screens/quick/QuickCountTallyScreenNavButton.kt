/*
 * Draws the top bar's back arrow as a composable function object, so an instance can be passed
 * wherever a @Composable () -> Unit slot is expected.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import net.braletec.app.stocktake.util.SoundManager

class QuickCountTallyScreenNavButton(
    private val onNavigateBack: () -> Unit,
    private val buttonSoundsEnabled: Boolean,
    private val soundManager: SoundManager,
    private val isTabletMode: Boolean
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The click sound is started before onNavigateBack, while this screen is still shown.
        IconButton(onClick = {
            playButtonSound(buttonSoundsEnabled, soundManager)
            onNavigateBack()
        }) {
            // The size matches the action icons: 32 dp on tablets and 24 dp otherwise. "Back" is
            // the content description read by accessibility services.
            Icon(Icons.Default.ArrowBack, "Back", modifier = Modifier.size(if (isTabletMode) 32.dp else 24.dp))
        }
    }
}
