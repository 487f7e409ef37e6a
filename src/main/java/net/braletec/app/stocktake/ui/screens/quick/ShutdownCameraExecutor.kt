/*
 * Shuts down the camera executor held in the state when its DisposableEffect is disposed, and does
 * nothing when the value is null.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import java.util.concurrent.ExecutorService

class ShutdownCameraExecutor(
    private val cameraExecutorState: MutableState<ExecutorService?>
) : DisposableEffectResult {
    override fun dispose() {
        cameraExecutorState.value?.shutdown()
    }
}
