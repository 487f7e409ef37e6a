/*
 * Wraps the view model's download-and-install update call as a no-argument function.
 */
package net.braletec.app.stocktake.ui.screens.settings

internal class DownloadUpdateRef(private val receiver: SettingsViewModel) : () -> Unit {
    override fun invoke() {
      receiver.downloadAndInstallUpdate()
        }
}
