package net.braletec.app.stocktake.ui.screens.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Copies the stored SMB server into the editable field state.
internal fun smbServerSync(
    uiState: State<SettingsUiState>,
    smbServer: MutableState<String>
) {
    // Overwrites any unsaved edit in the field with the stored value; call it only when a reset is
    // wanted.
    smbServer.value = uiState.value.smbServer
}
