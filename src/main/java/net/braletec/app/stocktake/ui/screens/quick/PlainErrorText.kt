/*
 * Shows the given error message as plain, unstyled text.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun PlainErrorText(error: String) {
    Text(text = error)
}
