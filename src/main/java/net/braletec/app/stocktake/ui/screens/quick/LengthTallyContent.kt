package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import net.braletec.app.stocktake.data.database.entities.LengthTally

/**
 * Label of one length button: the length, its unit and the current count (0 without a tally).
 * The pressed look comes from the caller's surface, so [isPressed] changes nothing here.
 */
@Composable
internal fun LengthTallyContent(length: Double, tally: LengthTally?, isPressed: Boolean = false) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // toInt truncates toward zero, so a length of 2.45 shows 24.
        Text(
            text = "${(length * 10).toInt()}",
            style = MaterialTheme.typography.bodyLarge
        )
        Text(
            text = "cm",
            style = MaterialTheme.typography.bodySmall
        )
        // A null tally shows 0, the same as an uncounted length.
        Text(
            text = (tally?.count ?: 0).toString(),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
