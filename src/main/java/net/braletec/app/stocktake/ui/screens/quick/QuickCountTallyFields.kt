/*
 * Shows a scrollable column of five outlined text fields for the stocktake held in the UI state.
 * Each keystroke goes to the matching view model handler, and the shown text is read back from
 * uiState, so a field only changes once the view model updates that state. Labels use the passed
 * scaled typography.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun QuickCountTallyFields(
    viewModel: QuickCountTallyViewModel,
    uiState: State<QuickCountTallyUiState>,
    scaledTypography: Typography
) {
    // Vertical scrolling keeps every field reachable when large scaled text or the three-line
    // comment box make the column taller than the screen.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Reading uiState.value here makes this content recompose on each state change. When
        // stocktake is null, every field shows an empty string, but typing still calls the
        // handlers.
        val stocktake = uiState.value.stocktake
        OutlinedTextField(
            value = stocktake?.name ?: "",
            onValueChange = viewModel::onNameChange,
            label = { Text("Name", style = scaledTypography.bodyMedium) },
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = stocktake?.location ?: "",
            onValueChange = viewModel::onLocationChange,
            label = { Text("Location", style = scaledTypography.bodyMedium) },
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = stocktake?.staffNames ?: "",
            onValueChange = viewModel::onStaffNamesChange,
            label = { Text("Staff Names", style = scaledTypography.bodyMedium) },
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = stocktake?.plu ?: "",
            onValueChange = viewModel::onPluChange,
            label = { Text("PLU", style = scaledTypography.bodyMedium) },
            modifier = Modifier.fillMaxWidth()
        )
        // minLines = 3 keeps the comment box at least three lines tall even when it is empty.
        OutlinedTextField(
            value = stocktake?.comment ?: "",
            onValueChange = viewModel::onCommentChange,
            label = { Text("Comment", style = scaledTypography.bodyMedium) },
            modifier = Modifier.fillMaxWidth(),
            minLines = 3
        )
    }
}
