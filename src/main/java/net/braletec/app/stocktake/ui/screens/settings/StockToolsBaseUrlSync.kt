package net.braletec.app.stocktake.ui.screens.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Copies the stored StockTools base URL into the editable field state.
internal fun stockToolsBaseUrlSync(
    uiState: State<SettingsUiState>,
    stockToolsBaseUrl: MutableState<String>
) {
    // Overwrites any unsaved edit in the URL field with the stored value.
    stockToolsBaseUrl.value = uiState.value.stockToolsBaseUrl
}
