/*
 * Holds fixed text and icon content as composable lambdas built once at file level, so each use
 * gets the same lambda instance.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The icon is fixed at 24 dp square, and screen readers announce it as Undo.
 */
private val undoIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Undo,
        contentDescription = "Undo",
        modifier = Modifier.size(24.dp)
    )
}

/**
 * The RowScope receiver matches the content slot of a Material 3 Button.
 */
private val addButtonText: @Composable RowScope.() -> Unit = {
    Text("Add")
}

private val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

private val amountLabel: @Composable () -> Unit = {
    Text("Enter positive or negative number")
}

private val okButtonText: @Composable RowScope.() -> Unit = {
    Text("OK")
}

private val errorTitle: @Composable () -> Unit = {
    Text("Error")
}
