/*
 * Builds the contents of an exposed dropdown box for choosing the tablet mode, in the same way as
 * the scan control dropdown. The field and the menu only read the current TabletMode and the
 * expanded flag from the shared settings state. Every change, whether a selection or a dismissal,
 * goes through the view model. It must run inside an ExposedDropdownMenuBox scope, which provides
 * the menu anchor and the menu itself.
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
import net.braletec.app.stocktake.data.database.entities.TabletMode

internal class TabletModeDropdownBox(
        private val uiState: State<SettingsUiState>,
        private val viewModel: SettingsViewModel
    ) {
        @Composable
        operator fun ExposedDropdownMenuBoxScope.invoke() {
          val s = uiState.value.tabletMode.name
              // Marks the field as a non-editable anchor so that it fits the read-only text field.
              val modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable)
            OutlinedTextField(
                    value = s,
                    onValueChange = {},
                readOnly = true,
                modifier = modifier,
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(
                            uiState.value.isTabletModeDropdownExpanded
                        ) }
            )

            val tabletModeDropdownExpanded = uiState.value.isTabletModeDropdownExpanded
        // Tapping outside or pressing back only clears the expanded flag and leaves the selected
        // mode unchanged.
        ExposedDropdownMenu(
            expanded = tabletModeDropdownExpanded,
            onDismissRequest = { viewModel.onTabletModeDropdownExpandedChange(false) }
        ) {
            // One item is created per TabletMode constant, in declaration order, and each item
            // shows the raw enum name.
            TabletMode.values().forEach { mode ->
                DropdownMenuItem(
                                    text = { Text(text = mode.name) },
                    onClick = {
                        viewModel.onTabletModeChange(mode)
                        viewModel.onTabletModeDropdownExpandedChange(false)
                    }
                )
            }
        }
    }
}
