/*
 * Lays out a scrolling column of text fields for the stocktake's name, location, staff names and
 * comment. Each field reads its value from uiState and passes every edit to a matching view model
 * handler. The form keeps no text of its own.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Reading uiState.value inside invoke lets Compose recompose the form whenever that state changes.
 */
internal class StocktakeFormContent(
    val viewModel: QuickPackTallyViewModel,
    val uiState: State<QuickPackTallyUiState>
) {
    @Composable
    operator fun invoke() {
        // Scrolling keeps all four fields reachable when the form gets less height than it needs,
        // and 8.dp separates the fields.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // A null stocktake gives blank fields. The text shown changes only when uiState
            // carries the edit back.
            OutlinedTextField(
                value = uiState.value.stocktake?.name ?: "",
                onValueChange = viewModel::onStocktakeNameChange,
                label = ComposableSingletonsQuickPackTallyScreenKt.nameLabel,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = uiState.value.stocktake?.location ?: "",
                onValueChange = viewModel::onStocktakeLocationChange,
                label = ComposableSingletonsQuickPackTallyScreenKt.locationLabel,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = uiState.value.stocktake?.staffNames ?: "",
                onValueChange = viewModel::onStocktakeStaffNamesChange,
                label = ComposableSingletonsQuickPackTallyScreenKt.staffNamesLabel,
                modifier = Modifier.fillMaxWidth()
            )
            // minLines keeps the comment box at least three lines tall.
            OutlinedTextField(
                value = uiState.value.stocktake?.comment ?: "",
                onValueChange = viewModel::onStocktakeCommentChange,
                label = ComposableSingletonsQuickPackTallyScreenKt.commentLabel,
                modifier = Modifier.fillMaxWidth(),
                minLines = 3
            )
        }
    }
}
