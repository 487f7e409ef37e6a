/*
 * Draws the standard back arrow icon, sized 32 dp in tablet mode and 24 dp otherwise.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun EnterLengthTallyBackIcon(isTabletMode: Boolean) {
    Icon(
        imageVector = Icons.Default.ArrowBack,
        contentDescription = "Back",
        // Larger touch target icon in tablet mode
        modifier = Modifier.size((if (isTabletMode) 32 else 24).dp)
    )
}
