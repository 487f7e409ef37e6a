/*
 * Composable content that shows its fixed error string as plain Material 3 text.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ErrorMessage(private val error: String) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(error)
    }
}
