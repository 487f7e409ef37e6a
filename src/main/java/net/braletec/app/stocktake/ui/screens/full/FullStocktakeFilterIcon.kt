/*
 * Draws the filter-list icon with no click handler of its own, so the caller has to wrap it. Its
 * label is read from showFilterOptions on each composition, and its tint is primary while any
 * filter is active and onSurface otherwise.
 */
package net.braletec.app.stocktake.ui.screens.full

import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

class FullStocktakeFilterIcon(private val hasActiveFilters: Boolean, private val showFilterOptions: State<Boolean>) {
    @Composable
    operator fun invoke() {
        androidx.compose.material3.Icon(
            imageVector = androidx.compose.material.icons.Icons.Default.FilterList,
            contentDescription = if (showFilterOptions.value) "Hide filters" else "Show filters",
            tint = if (hasActiveFilters)
                MaterialTheme.colorScheme.primary
            else
                MaterialTheme.colorScheme.onSurface
        )
    }
}
