/*
 * Forwards a switch's checked state to the view model's screen-rotation-lock handler as a plain
 * function.
 */
package net.braletec.app.stocktake.ui.screens.settings

internal class LockScreenRotationRef(private val receiver: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
      receiver.onLockScreenRotationChange(checked)
        }
}
