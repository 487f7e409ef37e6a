package net.braletec.app.stocktake.data.update

/**
 * The newest published build, as read from the update manifest.
 */
data class RemoteAppVersion(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String
)
