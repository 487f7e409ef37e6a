/*
 * Draws a 24 dp toggle icon whose image and spoken label both follow the shared extended-view
 * flag.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ViewAgenda
import androidx.compose.material.icons.filled.ViewModule
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shows the icon of the view that a tap switches to
@Composable
internal fun EnterLengthTallyViewToggleIcon(isExtendedViewState: MutableState<Boolean>) {
    // Reading the state's value here recomposes the icon when the flag flips: true shows
    // ViewModule labelled "Standard View", false shows ViewAgenda labelled "Extended View".
    Icon(
        imageVector = if (isExtendedViewState.value) Icons.Default.ViewModule else Icons.Default.ViewAgenda,
        contentDescription = if (isExtendedViewState.value) "Standard View" else "Extended View",
        modifier = Modifier.size(24.dp)
    )
}
