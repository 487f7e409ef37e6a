package net.braletec.app.stocktake.ui.screens.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Copies the stored "create device folder" flag into the editable field state.
internal fun smbCreateDeviceFolderSync(
    uiState: State<SettingsUiState>,
    smbCreateDeviceFolder: MutableState<Boolean>
) {
    // Overwrites the editable flag with the stored value, discarding any toggle the user has not
    // yet saved.
    smbCreateDeviceFolder.value = uiState.value.smbCreateDeviceFolder
}
