/*
 * Builds a graphics-layer block that shrinks content to 95% on both axes while pressed and
 * restores full size otherwise.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

internal fun PressScaleEffect(isPressed: State<Boolean>): GraphicsLayerScope.() -> Unit {
    return {
        scaleX = if (isPressed.value) 0.95f else 1f
        scaleY = if (isPressed.value) 0.95f else 1f
    }
}
