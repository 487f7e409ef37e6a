/*
 * Carries the HTTP status, or null when no response was obtained.
 */
package net.braletec.app.stocktake.data.stocktools

class StockToolsApiException(
    val statusCode: Int?,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
