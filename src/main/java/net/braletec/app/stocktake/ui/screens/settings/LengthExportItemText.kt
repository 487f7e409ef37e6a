/*
 * Renders a length export style as Compose text using its enum name with every underscore replaced
 * by a space, so a constant named FOO_BAR shows as "FOO BAR".
 */
package net.braletec.app.stocktake.ui.screens.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import net.braletec.app.stocktake.data.database.entities.LengthExportStyle

internal class LengthExportItemText(private val style: LengthExportStyle) {
        @Composable
        operator fun invoke() {
        Text(style.name.replace("_", " "))
    }
}
