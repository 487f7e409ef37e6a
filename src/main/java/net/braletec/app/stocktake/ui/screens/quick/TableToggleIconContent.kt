/*
 * Draws one icon whose shape and spoken label both follow a shared boolean state, so whoever flips
 * that state changes the icon.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Composable block that renders the icon showing the table toggle state.
 */
internal class TableToggleIconContent(private val showTable: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // Reading showTable.value here makes this composable recompose on each change: true shows
        // the collapse arrow labelled Hide Table, false the expand arrow labelled Show Table.
        Icon(imageVector = if (showTable.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore, contentDescription = if (showTable.value) "Hide Table" else "Show Table")
    }
}
