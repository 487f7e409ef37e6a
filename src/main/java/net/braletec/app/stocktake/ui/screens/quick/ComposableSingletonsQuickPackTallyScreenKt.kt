/*
 * Gathers the fixed icon and text slots used by the quick pack tally screen: the toolbar icons,
 * dialog button labels and detail field labels. Slots typed with a RowScope receiver fit a
 * button's content, while plain ones fit icon or text-field label slots.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Lambda composables of the quick pack tally screen, each created once so every caller passes the
 * same instance.
 */
internal object ComposableSingletonsQuickPackTallyScreenKt {

    /**
     * The content description is what accessibility services read out for the icon.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }

    internal val addPackIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Add, contentDescription = "Add pack")
    }

    /**
     * Shares its text with editCancelButtonText but is a separate value, so changing one leaves
     * the other alone.
     */
    internal val deleteCancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Has the same text as exportErrorOkButtonText but is kept apart from it.
     */
    internal val validationErrorOkButtonText: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    internal val updateButtonText: @Composable RowScope.() -> Unit = {
        Text("Update")
    }

    internal val editCancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * The plain composable type here fits a text field's label slot rather than a button row.
     */
    internal val nameLabel: @Composable () -> Unit = {
        Text("Name")
    }

    internal val locationLabel: @Composable () -> Unit = {
        Text("Location")
    }

    internal val staffNamesLabel: @Composable () -> Unit = {
        Text("Staff Names")
    }

    internal val commentLabel: @Composable () -> Unit = {
        Text("Comment")
    }

    internal val exportErrorOkButtonText: @Composable RowScope.() -> Unit = {
        Text("OK")
    }
}
