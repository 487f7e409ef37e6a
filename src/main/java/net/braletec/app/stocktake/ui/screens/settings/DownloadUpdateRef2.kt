package net.braletec.app.stocktake.ui.screens.settings

/**
 * Same as DownloadUpdateRef1: each invocation triggers a fresh download-and-install call.
 */
internal class DownloadUpdateRef2(private val receiver: SettingsViewModel) : () -> Unit {
    override fun invoke() {
      receiver.downloadAndInstallUpdate()
        }
}
