/*
 * Draws a row of three equal-width buttons, Zero, Enter and Undo, inside the caller's column. Each
 * click first calls playButtonSound with the caller's sound flag and sound manager, then acts.
 * Zero and Undo go to the view model. Enter only sets the shared showEnterCountDialog flag to
 * true, for whatever code reads that flag. Undo's enabled state is read from uiState while
 * composing, so it follows canUndo as that state changes.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import net.braletec.app.stocktake.util.SoundManager

/**
 * Declared on ColumnScope, so it can only be called from inside a Column. buttonPadding is applied
 * both horizontally and vertically on every button, while buttonIconSize sizes only the Undo icon.
 */
@Composable
internal fun ColumnScope.QuickCountTallyButtons(
    buttonPadding: Dp,
    viewModel: QuickCountTallyViewModel,
    buttonSoundsEnabled: Boolean,
    soundManager: SoundManager,
    scaledTypography: Typography,
    showEnterCountDialog: MutableState<Boolean>,
    uiState: State<QuickCountTallyUiState>,
    buttonIconSize: Dp,
) {
    // The 16dp padding applies on all four sides, so the row below gets the available width less
    // 32dp, and spacedBy adds its 16dp only between children.
    Column(
        modifier = Modifier.padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Inside this lambda RowScope is the innermost receiver, so weight(1f) splits the row
        // among the buttons. For example, with 360dp available, the row is 328dp wide, the two 8dp
        // spacers leave 312dp, and each button gets 104dp.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // Zero button
            Button(
                onClick = {
                    playButtonSound(buttonSoundsEnabled, soundManager)
                    viewModel.onZeroCount()
                },
                modifier = Modifier
                    .weight(1f),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                ),
                contentPadding = PaddingValues(buttonPadding, buttonPadding),
            ) {
                // This button alone takes its container color from the theme's error color.
                Text("Zero", style = scaledTypography.bodyLarge)
            }

            // A fixed-width spacer, not a weighted one, so the 8dp gaps come off before the
            // buttons share the width.
            Spacer(modifier = Modifier.width(8.dp))

            // Enter button
            Button(
                onClick = {
                    playButtonSound(buttonSoundsEnabled, soundManager)
                    showEnterCountDialog.value = true
                },
                modifier = Modifier
                    .weight(1f),
                contentPadding = PaddingValues(buttonPadding, buttonPadding),
            ) {
                Text("Enter", style = scaledTypography.bodyLarge)
            }

            Spacer(modifier = Modifier.width(8.dp))

            // Undo button
            Button(
                onClick = {
                    playButtonSound(buttonSoundsEnabled, soundManager)
                    viewModel.onUndo()
                },
                modifier = Modifier
                    .weight(1f),
                enabled = uiState.value.canUndo,
                contentPadding = PaddingValues(buttonPadding, buttonPadding),
            ) {
                Icon(
                    imageVector = Icons.Default.Undo,
                    contentDescription = "Undo",
                    modifier = Modifier.size(buttonIconSize),
                )
                // A 4dp gap separates the icon from the label inside the Undo button.
                Spacer(modifier = Modifier.width(4.dp))
                Text("Undo", style = scaledTypography.bodyLarge)
            }
        }
    }
}
