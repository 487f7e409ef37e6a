/*
 * Renders a clickable eye button that flips a shared password visibility flag; since the flag is
 * MutableState, every composable reading it recomposes after a tap.
 */
package net.braletec.app.stocktake.ui.screens.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun PasswordVisibilityToggle(
    passwordVisible: MutableState<Boolean>
) {
    // Inverts the caller-owned flag in place.
    IconButton(
        onClick = {
            passwordVisible.value = !passwordVisible.value
        }
    ) {
        // A visible password shows the open eye labelled "Hide password".
        Icon(
            imageVector = if (passwordVisible.value) Icons.Default.Visibility else Icons.Default.VisibilityOff,
            contentDescription = if (passwordVisible.value) "Hide password" else "Show password"
        )
    }
}
