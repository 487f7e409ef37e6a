package net.braletec.app.stocktake.util

import android.content.Context

/**
 * Print helper that the tally screens build beside their HtmlPrinter; they call no member of it.
 */
class HtmlPrintManager(context: Context)
