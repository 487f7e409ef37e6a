/*
 * Shows the given error message as a single plain Text element.
 */
package net.braletec.app.stocktake.ui.screens.new_

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun NewStocktakeErrorMessage(errorMessage: String) {
    Text(errorMessage)
}
