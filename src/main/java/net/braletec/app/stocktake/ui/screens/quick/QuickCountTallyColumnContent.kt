/*
 * Renders a fixed keypad of seven tally buttons in three rows, holding two, two and three buttons.
 * Each click first calls playButtonSound with the sound flag and the manager, then passes that
 * button's fixed step to viewModel.onIncrement, so the sound request always comes before the count
 * change. The caller supplies the padding, sound settings and scaled Typography, and nothing here
 * keeps state between compositions.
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
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import net.braletec.app.stocktake.util.SoundManager

/**
 * Declared on ColumnScope, so it can be called only from inside a Column's content; the body nests
 * its own Column and does not otherwise use the receiver. buttonPadding is applied to all four
 * sides of every button, so a larger value makes each button taller and insets its label further.
 */
@Composable
fun ColumnScope.QuickCountTallyColumnContent(
    buttonPadding: Dp,
    viewModel: QuickCountTallyViewModel,
    buttonSoundsEnabled: Boolean,
    soundManager: SoundManager,
    scaledTypography: Typography,
) {
    // The 16dp padding is taken off every side before the rows are measured, and spacedBy puts 8dp
    // between the rows only, not above the first or below the last.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Row 1: +1, +5
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            // weight(1f) splits the width left after the spacers equally among this row's buttons;
            // with an inner width of 328dp, this row gives (328 - 8) / 2 = 160dp per button.
            Button(
                onClick = {
                    playButtonSound(buttonSoundsEnabled, soundManager)
                    viewModel.onIncrement(1)
                },
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(
                    horizontal = buttonPadding,
                    vertical = buttonPadding
                )
            ) {
                // Each label composable is named for the step it shows, so PlusOneLabel through
                // PlusHundredLabel must match, in the same order, the onIncrement
                // arguments 1, 5, 10, 15, 20, 50 and 100.
                PlusOneLabel(scaledTypography)
            }

            // Each spacer is a fixed 8dp gap between weighted buttons, matching the 8dp vertical
            // spacing between rows.
            Spacer(Modifier.width(8.dp))

            // Every onClick lambda makes the same two calls in the same order; only the integer
            // passed to onIncrement differs from button to button.
            Button(
                onClick = {
                    playButtonSound(buttonSoundsEnabled, soundManager)
                    viewModel.onIncrement(5)
                },
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(
                    horizontal = buttonPadding,
                    vertical = buttonPadding
                )
            ) {
                PlusFiveLabel(scaledTypography)
            }
        }

        // Row 2: +10, +15
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            Button(
                onClick = {
                    playButtonSound(buttonSoundsEnabled, soundManager)
                    viewModel.onIncrement(10)
                },
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(
                    horizontal = buttonPadding,
                    vertical = buttonPadding
                )
            ) {
                PlusTenLabel(scaledTypography)
            }

            Spacer(Modifier.width(8.dp))

            Button(
                onClick = {
                    playButtonSound(buttonSoundsEnabled, soundManager)
                    viewModel.onIncrement(15)
                },
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(
                    horizontal = buttonPadding,
                    vertical = buttonPadding
                )
            ) {
                PlusFifteenLabel(scaledTypography)
            }
        }

        // Row 3: +20, +50, +100
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            // This row has three weighted buttons and two spacers, so an inner width of 328dp
            // yields (328 - 16) / 3 = 104dp per button, narrower than the two-button rows above.
            Button(
                onClick = {
                    playButtonSound(buttonSoundsEnabled, soundManager)
                    viewModel.onIncrement(20)
                },
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(
                    horizontal = buttonPadding,
                    vertical = buttonPadding
                )
            ) {
                PlusTwentyLabel(scaledTypography)
            }

            Spacer(Modifier.width(8.dp))

            Button(
                onClick = {
                    playButtonSound(buttonSoundsEnabled, soundManager)
                    viewModel.onIncrement(50)
                },
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(
                    horizontal = buttonPadding,
                    vertical = buttonPadding
                )
            ) {
                PlusFiftyLabel(scaledTypography)
            }

            Spacer(Modifier.width(8.dp))

            // The largest step sits last in the bottom row, and its label is also drawn at a third
            // of the row width, so long text has the least room here.
            Button(
                onClick = {
                    playButtonSound(buttonSoundsEnabled, soundManager)
                    viewModel.onIncrement(100)
                },
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(
                    horizontal = buttonPadding,
                    vertical = buttonPadding
                )
            ) {
                PlusHundredLabel(scaledTypography)
            }
        }
    }
}
