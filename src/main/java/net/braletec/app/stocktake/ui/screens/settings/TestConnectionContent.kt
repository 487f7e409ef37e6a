/*
 * Fills a row with a small spinner or the "Test Connection" label, chosen by the SMB testing flag
 * in the settings state.
 */
package net.braletec.app.stocktake.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.TestConnectionContent(
    uiState: State<SettingsUiState>
) {
    // The 16 dp spinner replaces the label until the flag clears.
    if (uiState.value.isTestingSmbConnection) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            strokeWidth = 2.dp
        )
    } else {
        Text("Test Connection")
    }
}
