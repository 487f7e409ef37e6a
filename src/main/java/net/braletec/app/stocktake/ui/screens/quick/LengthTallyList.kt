/*
 * Lays out the tally screen's length buttons as a scrolling list of rows, five lengths per row.
 * Each button looks up its current tally in the shared UI state and passes it to
 * LengthTallyContent. A tap hands the length and the shared press-tracking state holders to
 * LengthButtonClick. A long press stores the length in showCustomValueDialog and clears
 * customValue. Each button's own pressed state drives its shrink, colour and shadow while a finger
 * is down.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import net.braletec.app.stocktake.util.SoundManager

/**
 * Draws one tap button per length, five to a row. A tap adds to that length's tally through
 * LengthButtonClick. A long press opens the custom value dialog for that length.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ColumnScope.LengthTallyList(
    lengths: List<Double>,
    uiState: State<QuickLengthTallyUiState>,
    showCustomValueDialog: MutableState<Double?>,
    customValue: MutableState<String>,
    coroutineScope: CoroutineScope,
    viewModel: QuickLengthTallyViewModel,
    buttonSoundsEnabled: Boolean,
    soundManager: SoundManager,
    resetJob: MutableState<Job?>,
    lastPressedLength: MutableState<Double?>,
    consecutiveCount: MutableState<Int>
) {
    // Each lazy item is a whole row, not a single length, so only rows scrolled into view are
    // composed.
    LazyColumn {
        // Five length buttons per row
        val lengthRows = lengths.chunked(5)

        // chunked(5) leaves a shorter last row when the count is not a multiple of five, so 12
        // lengths give rows of 5, 5 and 2, and an empty list gives no rows at all.
        items(lengthRows.size) { rowIndex ->
            val rowLengths = lengthRows[rowIndex]

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                for (length in rowLengths) {
                    // Tallies are matched by exact Double equality, so a tally stored as 2.4
                    // matches only a length of exactly 2.4. With no match, null is passed on to
                    // LengthTallyContent. Reading uiState.value here makes the row recompose when
                    // the tallies change.
                    val tally = uiState.value.tallies.find { it.length == length }
                    // The source is remembered so each button keeps reporting its presses through
                    // the same source across recompositions.
                    val interactionSource = remember { MutableInteractionSource() }
                    val isPressed by interactionSource.collectIsPressedAsState()

                    // Every button gets the same resetJob, lastPressedLength and consecutiveCount
                    // holders, so those values are shared across all lengths rather than kept per
                    // button. Clearing customValue on a long press makes the dialog open with no
                    // leftover text.
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .then(
                                Modifier.combinedClickable(
                                    interactionSource = interactionSource,
                                    indication = ripple(),
                                    onClick = {
                                        LengthButtonClick(
                                            length,
                                            coroutineScope,
                                            viewModel,
                                            buttonSoundsEnabled,
                                            soundManager,
                                            resetJob,
                                            lastPressedLength,
                                            consecutiveCount
                                        )
                                    },
                                    onLongClick = {
                                        showCustomValueDialog.value = length
                                        customValue.value = ""
                                    }
                                )
                            )
                            .graphicsLayer {
                                // The button shrinks to 93% while held. Because of weight(1f),
                                // buttons in a short last row split the full width, so two buttons
                                // each take half of it.
                                scaleX = if (isPressed) 0.93f else 1f
                                scaleY = if (isPressed) 0.93f else 1f
                            },
                        shape = ButtonDefaults.shape,
                        color = if (isPressed) {
                            MaterialTheme.colorScheme.primaryContainer
                        } else {
                            MaterialTheme.colorScheme.primary
                        },
                        tonalElevation = if (isPressed) 0.dp else 4.dp,
                        shadowElevation = if (isPressed) 0.dp else 4.dp,
                        border = null
                    ) {
                        // isPressed is passed on so the content can follow the pressed look.
                        LengthTallyContent(length, tally, isPressed)
                    }
                }
            }
        }
    }
}
