package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Lambda composables extracted from ViewLengthTallyScreen.kt
 * Each lambda is cached as a singleton to prevent unnecessary recompositions
 */
internal object ComposableSingletonsViewLengthTallyScreenKt {

    internal val lengthTallyTitle: @Composable () -> Unit = {
        Text("Length Tally")
    }

    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, contentDescription = "Back")
    }

    internal val enterLengthTallyButtonText: @Composable RowScope.() -> Unit = {
        Text("Enter Length Tally")
    }

    internal val setButtonText: @Composable RowScope.() -> Unit = {
        Text("Set")
    }

    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Like the title and back icon, this lambda takes no receiver, so it fits plain slots such as
     * a text field label.
     */
    internal val enterNewCountLabel: @Composable () -> Unit = {
        Text("Enter new count")
    }

    internal val okButtonText: @Composable RowScope.() -> Unit = {
        Text("OK")
    }
}
