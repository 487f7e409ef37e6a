/*
 * Allows long-press local export only for two export modes, and builds the StockTools upload
 * context from package and device settings.
 */
package net.braletec.app.stocktake.ui.screens.quick

import android.content.Context
import android.provider.Settings

import net.braletec.app.stocktake.data.database.entities.ExportMode
import net.braletec.app.stocktake.data.stocktools.StockToolsPayloadMapper

internal fun supportsLongPressLocalExport(exportMode: ExportMode?): Boolean =
    exportMode == ExportMode.SMB_DEFAULT ||
        exportMode == ExportMode.STOCK_TOOLS

internal fun buildStockToolsUploadContext(
    context: Context,
    deviceName: String
): StockToolsPayloadMapper.UploadContext {
    // A missing versionName or a failed lookup gives "unknown" instead of an exception.
    val appVersion = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "unknown"
    } catch (_: Exception) {
        "unknown"
    }
    val androidId = try {
        Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )
    } catch (_: Exception) {
        // A failed ANDROID_ID read leaves deviceId null.
        null
    }

    return StockToolsPayloadMapper.UploadContext(
        deviceId = androidId,
        deviceName = deviceName.ifBlank { null },
        appVersion = appVersion
    )
}
