/*
 * Back button that leaves tally-selection mode before it leaves the screen. While selecting, a tap
 * calls the view model's exitSelectTallyMode; otherwise it calls onNavigateBack. The label changes
 * with the mode.
 */
package net.braletec.app.stocktake.ui.screens.full

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

class FullStocktakeNavigationButton(private val uiState: State<FullStocktakeUiState>, private val viewModel: FullStocktakeViewModel, private val onNavigateBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        // The mode is read from uiState at tap time, not captured at composition, so the branch
        // follows the current mode.
        IconButton(onClick = {
            if (uiState.value.isSelectTallyMode) {
                viewModel.exitSelectTallyMode()
            } else {
                onNavigateBack()
            }
        }) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = if (uiState.value.isSelectTallyMode) "Cancel selection" else "Back"
            )
        }
    }
}
