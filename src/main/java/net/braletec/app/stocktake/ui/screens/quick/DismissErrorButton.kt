/*
 * Draws a text button with the validation error OK text. Its click goes straight to the view
 * model's onDismissError.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class DismissErrorButton(val viewModel: QuickPackTallyViewModel) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = viewModel::onDismissError, content = ComposableSingletonsQuickPackTallyScreenKt.validationErrorOkButtonText)
    }
}
