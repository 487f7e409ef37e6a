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

    internal val lambda_1: @Composable () -> Unit = {
        Text("Length Tally")
    }

    internal val lambda_2: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, contentDescription = "Back")
    }

    /**
     * Same RowScope receiver as the other button labels; the shared instance keeps the slot stable
     * across recompositions.
     */
    internal val lambda_3: @Composable RowScope.() -> Unit = {
        Text("Enter Length Tally")
    }

    internal val lambda_4: @Composable RowScope.() -> Unit = {
        Text("Set")
    }

    internal val lambda_5: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Plain () -> Unit, so it fits slots without a row receiver, such as a text field label.
     */
    internal val lambda_6: @Composable () -> Unit = {
        Text("Enter new count")
    }

    internal val lambda_7: @Composable RowScope.() -> Unit = {
        Text("OK")
    }
}
