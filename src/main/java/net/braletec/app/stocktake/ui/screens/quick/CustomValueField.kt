/*
 * Single-line text field for typing a custom value; each keystroke is written straight into the
 * shared customValue state, and the focus requester lets other code move focus here.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.KeyboardType

@Composable
private fun CustomValueField(
    focusRequester: FocusRequester,
    customValue: MutableState<String>
) {
    OutlinedTextField(
        value = customValue.value,
        onValueChange = { customValue.value = it },
        label = { Text("") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
        modifier = Modifier.focusRequester(focusRequester)
    )
}
