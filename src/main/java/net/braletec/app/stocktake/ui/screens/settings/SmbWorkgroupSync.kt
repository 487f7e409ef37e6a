package net.braletec.app.stocktake.ui.screens.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Copies the stored SMB workgroup into the editable field state.
internal fun smbWorkgroupSync(
    uiState: State<SettingsUiState>,
    smbWorkgroup: MutableState<String>
) {
    // Overwrites any unsaved edit in the workgroup field with the stored value.
    smbWorkgroup.value = uiState.value.smbWorkgroup
}
