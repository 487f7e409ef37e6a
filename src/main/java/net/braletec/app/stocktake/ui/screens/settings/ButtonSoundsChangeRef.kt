/*
 * Forwards a switch's checked state to the view model's button-sounds handler as a plain function.
 */
package net.braletec.app.stocktake.ui.screens.settings

internal class ButtonSoundsChangeRef(private val receiver: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
      receiver.onButtonSoundsChange(checked)
        }
}
