/*
 * Holds three prebuilt composable lambdas, each drawing one Material icon with a spoken
 * description for accessibility; as properties of an object they are created once, and the same
 * instances are returned on every access.
 */
package net.braletec.app.stocktake.ui.screens.main

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsMainScreen {
    val settingsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Settings,
            contentDescription = "Settings"
        )
    }

    val addIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "New Stocktake"
        )
    }

    /**
     * Unlike the other two icons, this one fixes its size at 20 dp instead of keeping the Icon
     * default.
     */
    val deleteIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "Delete",
            modifier = Modifier.size(20.dp)
        )
    }
}
