/*
 * Holds the fixed titles, button captions, toolbar icons and field label as composable lambdas.
 * Each is built once at file level, so every use passes Compose the same instance.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val screenTitle: @Composable () -> Unit = {
    Text("Pack Tally")
}

/**
 * Button captions take a RowScope receiver so they fit a Material 3 button's content slot. Titles
 * and labels take none.
 */
private val okButtonText: @Composable RowScope.() -> Unit = {
    Text("OK")
}

private val exportErrorTitle: @Composable () -> Unit = {
    Text("Export Error")
}

/**
 * The second argument is the icon's content description, which screen readers announce.
 */
private val backIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ArrowBack, "Back")
}

private val editIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Edit, "Edit")
}

private val copyIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ContentCopy, "Copy")
}

private val deleteIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Delete, "Delete")
}

private val addButtonText: @Composable RowScope.() -> Unit = {
    Text("Add")
}

private val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

private val addPackTitle: @Composable () -> Unit = {
    Text("Add New Pack")
}

/**
 * This has no receiver, which fits the label slot of a Material 3 text field.
 */
private val productNameLabel: @Composable () -> Unit = {
    Text("Product Name")
}
