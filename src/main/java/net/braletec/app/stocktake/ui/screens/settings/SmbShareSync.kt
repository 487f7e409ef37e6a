package net.braletec.app.stocktake.ui.screens.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Copies the stored SMB share into the editable field state.
internal fun smbShareSync(
    uiState: State<SettingsUiState>,
    smbShare: MutableState<String>
) {
    // Overwrites any unsaved edit in the share field with the stored value.
    smbShare.value = uiState.value.smbShare
}
