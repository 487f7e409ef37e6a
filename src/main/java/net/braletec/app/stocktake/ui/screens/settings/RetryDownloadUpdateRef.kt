package net.braletec.app.stocktake.ui.screens.settings

/**
 * Same as DownloadUpdateRef: each invocation triggers a fresh download-and-install call.
 */
internal class RetryDownloadUpdateRef(private val receiver: SettingsViewModel) : () -> Unit {
    override fun invoke() {
      // Calls the same method as DownloadUpdateRef each time it is invoked.
      receiver.downloadAndInstallUpdate()
        }
}
