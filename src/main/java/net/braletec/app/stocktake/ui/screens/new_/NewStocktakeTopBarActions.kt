/*
 * Supplies the top-bar confirm button that starts a new stocktake. A tap launches a coroutine in
 * the given scope that asks the view model to create the stocktake. On success it navigates to the
 * tally with the new id and the chosen type. On failure it writes a message into the shared error
 * dialog state.
 */
package net.braletec.app.stocktake.ui.screens.new_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.braletec.app.stocktake.data.database.entities.ExportMode
import net.braletec.app.stocktake.data.database.entities.TallyType

@Composable
fun RowScope.NewStocktakeTopBarActions(
    scope: CoroutineScope,
    viewModel: NewStocktakeViewModel,
    uiState: State<NewStocktakeUiState>,
    onNavigateToTally: (Long, TallyType) -> Unit,
    showErrorDialog: MutableState<String?>
) {
    IconButton(
        onClick = {
            scope.launch {
                // The type is read once at tap time, so navigation uses that value even if the UI
                // state changes while creation runs.
                val selectedType = uiState.value.selectedTallyType
                if (selectedType != null) {
                    viewModel.createStocktakeAndNavigate(
                        onSuccess = { stocktakeId ->
                            onNavigateToTally(stocktakeId, selectedType)
                        },
                        onError = { error ->
                            showErrorDialog.value = error.message ?: "Could not create stocktake"
                        }
                    )
                } else {
                    // The enabled rule lets a null type through, because null is not FULL, so this
                    // case is caught here and shown in the dialog.
                    showErrorDialog.value = "No tally type selected"
                }
            }
        },
        // A full tally exported to Stock Tools needs a server session before it can start
        enabled = uiState.value.name.isNotBlank() && !uiState.value.isCreating &&
                (uiState.value.selectedTallyType != TallyType.FULL ||
                        uiState.value.exportMode != ExportMode.STOCK_TOOLS ||
                        uiState.value.selectedServerSession != null)
    ) {
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = "Start Stocktake"
        )
    }
}
