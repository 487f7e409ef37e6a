/*
 * Draws the arrow icon for the length export style dropdown from the expanded flag in the shared
 * settings state. Because the State is read inside the composable, the arrow recomposes whenever
 * that flag changes.
 */
package net.braletec.app.stocktake.ui.screens.settings

import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class LengthExportTrailingIcon(private val uiState: State<SettingsUiState>) {
        @Composable
        operator fun invoke() {
        ExposedDropdownMenuDefaults.TrailingIcon(
            uiState.value.isLengthExportStyleDropdownExpanded
        )
    }
}
