package net.braletec.app.stocktake.utils

import android.content.Context

/**
 * smallestScreenWidthDp is the same in both orientations, so rotating never changes the result.
 */
object DeviceUtils {
    // 600dp smallest width is Android's usual line between phones and tablets.
    fun isTablet(context: Context): Boolean =
        context.resources.configuration.smallestScreenWidthDp >= 600
}
