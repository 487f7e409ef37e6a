/*
 * Renders a single-line outlined text field labelled New Count, bound both ways to a string state
 * owned by the caller.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType

@Composable
internal fun NewCountField(newCount: MutableState<String>) {
    OutlinedTextField(
        value = newCount.value,
        onValueChange = { newCount.value = it },
        label = { Text(text = "New Count") },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Done
        ),
        singleLine = true
    )
}
