/*
 * Adapts a length-button click to handleLengthButtonPress, passing the scope, view model, sound
 * settings and the three shared pieces of press state through unchanged, with the length moved to
 * the last argument.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import net.braletec.app.stocktake.util.SoundManager

internal fun LengthButtonClick(
    length: Double,
    coroutineScope: CoroutineScope,
    viewModel: QuickLengthTallyViewModel,
    buttonSoundsEnabled: Boolean,
    soundManager: SoundManager,
    resetJob: MutableState<Job?>,
    lastPressedLength: MutableState<Double?>,
    consecutiveCount: MutableState<Int>
) {
    handleLengthButtonPress(coroutineScope, viewModel, buttonSoundsEnabled, soundManager, resetJob, lastPressedLength, consecutiveCount, length)
}
