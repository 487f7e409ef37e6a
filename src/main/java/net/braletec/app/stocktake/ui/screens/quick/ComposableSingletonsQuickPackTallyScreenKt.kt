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

    internal val lambda2: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }

    internal val lambda3: @Composable () -> Unit = {
        Icon(Icons.Default.Add, contentDescription = "Add pack")
    }

    internal val lambda5: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val lambda8: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    internal val lambda11: @Composable RowScope.() -> Unit = {
        Text("Update")
    }

    internal val lambda12: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val lambda14: @Composable () -> Unit = {
        Text("Name")
    }

    internal val lambda15: @Composable () -> Unit = {
        Text("Location")
    }

    internal val lambda16: @Composable () -> Unit = {
        Text("Staff Names")
    }

    internal val lambda17: @Composable () -> Unit = {
        Text("Comment")
    }

    internal val lambda18: @Composable RowScope.() -> Unit = {
        Text("OK")
    }
}
