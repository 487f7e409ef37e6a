/*
 * Builds the contents of an exposed dropdown box for picking the scan control mode. A read-only
 * field shows the current mode, and a menu lists every ScanControlMode constant. Data flows one
 * way: the field and the menu read the selection and the expanded flag from the shared settings
 * state. Clicks and dismissals go only to the view model. It must be invoked inside an
 * ExposedDropdownMenuBox, whose scope supplies menuAnchor and ExposedDropdownMenu.
 */
package net.braletec.app.stocktake.ui.screens.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

internal class ScanControlDropdownBox(
        private val uiState: State<SettingsUiState>,
        private val viewModel: SettingsViewModel
    ) {
        @Composable
        operator fun ExposedDropdownMenuBoxScope.invoke() {
          val s = uiState.value.scanControlMode.name
              // PrimaryNotEditable marks the field as an anchor the user cannot type into, which
              // matches the readOnly setting below.
              val modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable)
            OutlinedTextField(
                    value = s,
                    onValueChange = {},
                readOnly = true,
                modifier = modifier,
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(
                            uiState.value.isScanControlModeDropdownExpanded
                        ) }
            )

            val scanControlModeDropdownExpanded = uiState.value.isScanControlModeDropdownExpanded
        ExposedDropdownMenu(
            expanded = scanControlModeDropdownExpanded,
            onDismissRequest = {
                viewModel.onScanControlModeDropdownExpandedChange(
                    false
                )
            }
        ) {
            ScanControlMode.values().forEach { mode ->
                DropdownMenuItem(
                                    text = { Text(text = mode.name) },
                    onClick = {
                        viewModel.onScanControlModeChange(mode)
                        viewModel.onScanControlModeDropdownExpandedChange(false)
                    }
                )
            }
        }
    }
}
