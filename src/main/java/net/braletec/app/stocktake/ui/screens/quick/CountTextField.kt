/*
 * Renders a full-width outlined text field bound to a MutableState<String> owned by the caller, so
 * the typed count is read back from that state rather than returned.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

/**
 * Composable lambda for count text field.
 */
internal class CountTextField(
    private val enteredCount: MutableState<String>,
    private val scaledTypography: Typography
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        OutlinedTextField(
            value = enteredCount.value,
            onValueChange = { enteredCount.value = it },
            label = { Text("Count", style = scaledTypography.bodyMedium) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth()
        )
    }
}
