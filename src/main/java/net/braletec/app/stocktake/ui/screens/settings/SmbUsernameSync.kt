package net.braletec.app.stocktake.ui.screens.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Copies the stored SMB username into the editable field state.
internal fun smbUsernameSync(
    uiState: State<SettingsUiState>,
    smbUsername: MutableState<String>
) {
    // Overwrites any unsaved edit in the username field with the stored value.
    smbUsername.value = uiState.value.smbUsername
}
