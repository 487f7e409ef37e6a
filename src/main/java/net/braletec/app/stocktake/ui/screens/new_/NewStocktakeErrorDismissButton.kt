/*
 * Renders an OK button that closes the error dialog by setting the shared dialog state to null,
 * then clears the view model's create error.
 */
package net.braletec.app.stocktake.ui.screens.new_

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun NewStocktakeErrorDismissButton(
    viewModel: NewStocktakeViewModel,
    showErrorDialog: MutableState<String?>
) {
    TextButton(
        onClick = {
            showErrorDialog.value = null
            viewModel.clearCreateError()
        }
    ) {
        Text("OK")
    }
}
