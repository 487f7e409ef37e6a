/*
 * Returns the top bar actions as a Row-scoped composable lambda: a filter toggle that flips the
 * caller's showOnlyCompleted state, and a settings button that calls the navigation callback
 * directly.
 */
package net.braletec.app.stocktake.ui.screens.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

fun MainScreenTopBarActions(
    onNavigateToSettings: () -> Unit,
    showOnlyCompleted: MutableState<Boolean>,
): @Composable RowScope.() -> Unit = {
    IconButton(
        onClick = { showOnlyCompleted.value = !showOnlyCompleted.value },
    ) {
        // Icon and description both follow the current flag. The description names what a tap will
        // do, so when filtering is on it reads "Show All Stocktakes".
        Icon(
            imageVector = if (showOnlyCompleted.value) Icons.Filled.CheckCircle else Icons.Filled.FilterList,
            contentDescription = if (showOnlyCompleted.value) "Show All Stocktakes" else "Show Only Completed"
        )
    }
    IconButton(
        onClick = onNavigateToSettings,
    ) {
        Icon(
            Icons.Filled.Settings,
            contentDescription = "Settings"
        )
    }
}
