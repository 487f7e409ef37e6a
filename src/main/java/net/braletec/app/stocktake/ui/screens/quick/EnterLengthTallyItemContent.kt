/*
 * Extends a lazy list with one body-styled text row per tally entry string, in list order.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal fun LazyListScope.enterLengthTallyItems(entries: List<String>) {
    // Rows carry no key, so they are tracked by position and duplicate entries are fine.
    items(entries) { entry ->
        Text(
            text = entry,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
