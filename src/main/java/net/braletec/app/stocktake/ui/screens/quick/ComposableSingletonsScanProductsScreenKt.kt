/*
 * Holds fixed Compose lambdas for the Scan Products screen's titles, labels, icons and button
 * text. Each one is created once with the object and then shared by every caller. None reads
 * state, so each draws the same output on every call. Entries with a RowScope receiver match
 * row-based content slots such as a Material3 Button's, while the plain ones fit title, label or
 * icon slots.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Lambda composables extracted from ScanProductsScreen.kt
 * Each lambda is cached as a singleton to prevent unnecessary recompositions
 */
internal object ComposableSingletonsScanProductsScreenKt {

    internal val scanProductsTitle: @Composable () -> Unit = {
        Text("Scan Products")
    }

    /**
     * Icons.Default resolves to the filled icon set that matches the imports, and screen readers
     * announce contentDescription.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, contentDescription = "Back")
    }

    internal val undoIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Undo, contentDescription = "Undo")
    }

    /**
     * The RowScope receiver lets this lambda be passed straight into a Button content slot.
     */
    internal val grantPermissionButtonText: @Composable RowScope.() -> Unit = {
        Text("Grant Permission")
    }

    internal val addPluManuallyIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Add, contentDescription = "Add PLU Manually")
    }

    internal val addButtonText: @Composable RowScope.() -> Unit = {
        Text("Add")
    }

    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val addPluManuallyTitle: @Composable () -> Unit = {
        Text("Add PLU Manually")
    }

    internal val enterPluLabel: @Composable () -> Unit = {
        Text("Enter PLU")
    }
}
