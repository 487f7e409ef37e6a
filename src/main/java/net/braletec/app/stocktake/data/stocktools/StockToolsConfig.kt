/*
 * Holds the server address and key; a blank value makes isComplete false, and normalizedBaseUrl
 * strips spaces and trailing slashes.
 */
package net.braletec.app.stocktake.data.stocktools

data class StockToolsConfig(
    val baseUrl: String,
    val apiKey: String,
) {
    val isComplete: Boolean
        get() = baseUrl.isNotBlank() && apiKey.isNotBlank()

    fun normalizedBaseUrl(): String = baseUrl.trim().trimEnd('/')
}
