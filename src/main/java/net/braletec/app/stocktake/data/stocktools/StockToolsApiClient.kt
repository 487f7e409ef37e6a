/*
 * Talks to a stock-tools server over HTTP using HttpURLConnection. Each public method builds an
 * endpoint from the normalized base URL and sends it through request. It then turns the reply into
 * a result with StockToolsJson. All of this runs inside runCatchingIo, so the work happens on the
 * IO dispatcher and errors come back as a failed Result instead of being thrown. request raises
 * StockToolsApiException for any non-2xx status, carrying the server's message when one can be
 * parsed.
 */
package net.braletec.app.stocktake.data.stocktools

import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StockToolsApiClient {

    /**
     * Sends no API key, so success only shows that the server answers with a 2xx status; the body
     * is discarded.
     */
    suspend fun checkHealth(config: StockToolsConfig): Result<Unit> = runCatchingIo {
        request(
            method = "GET",
            url = URL("${config.normalizedBaseUrl()}/api/health"),
            apiKey = null,
            body = null,
        )
        Unit
    }

    suspend fun listOpenSessions(config: StockToolsConfig): Result<List<StockToolsSession>> =
        runCatchingIo {
            val response = request(
                method = "GET",
                url = URL("${config.normalizedBaseUrl()}/api/stocktakes?status=Open"),
                apiKey = config.apiKey,
                body = null,
            )
            StockToolsJson.sessionsFromJson(response)
        }

    suspend fun uploadTally(
        config: StockToolsConfig,
        sessionId: Int,
        payload: StockToolsTallyPayload,
    ): Result<TallyUploadResult> = runCatchingIo {
        val response = request(
            method = "POST",
            url = URL("${config.normalizedBaseUrl()}/api/stocktakes/$sessionId/tallies"),
            apiKey = config.apiKey,
            body = StockToolsJson.tallyPayloadToJson(payload).toString(),
        )
        StockToolsJson.uploadResultFromJson(response)
    }

    suspend fun uploadQuick(
        config: StockToolsConfig,
        payload: StockToolsTallyPayload,
        location: String?,
        externalSessionId: String?,
        sessionName: String? = null,
    ): Result<TallyUploadResult> = runCatchingIo {
        // The nullable location and session fields are passed unchanged to the JSON builder.
        val json = StockToolsJson.quickPayloadToJson(payload, location, externalSessionId, sessionName)
        val response = request(
            method = "POST",
            url = URL("${config.normalizedBaseUrl()}/api/stocktakes/quick"),
            apiKey = config.apiKey,
            body = json.toString(),
        )
        StockToolsJson.uploadResultFromJson(response)
    }

    private fun request(
        method: String,
        url: URL,
        apiKey: String?,
        body: String?,
    ): String {
        // All headers and doOutput must be set here, before any stream or responseCode access
        // opens the connection.
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            setRequestProperty("Accept", "application/json")
            if (apiKey != null) {
                setRequestProperty("X-Api-Key", apiKey)
            }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
        }

        try {
            if (body != null) {
                connection.outputStream.use { it.write(body.toByteArray()) }
            }

            val responseCode = connection.responseCode
            // errorStream can be null when the server sends no body, so the text falls back to an
            // empty string.
            val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
            val responseText = stream?.bufferedReader()?.use(BufferedReader::readText).orEmpty()

            if (responseCode !in 200..299) {
                // A parsed server message wins; otherwise a 401 hints at the key, and, say, a 503
                // gives "Request failed (HTTP 503)."
                val message = StockToolsJson.errorMessageFromJson(responseText)
                    ?: if (responseCode == 401) {
                        "Invalid or missing API key."
                    } else {
                        "Request failed (HTTP $responseCode)."
                    }
                throw StockToolsApiException(statusCode = responseCode, message = message)
            }

            return responseText
        } finally {
            // Runs whether the response succeeded or an exception was thrown.
            connection.disconnect()
        }
    }

    // Runs the block on the IO dispatcher and wraps any failure in a StockToolsApiException.
    private suspend fun <T> runCatchingIo(
        block: () -> T,
    ): Result<T> = withContext(Dispatchers.IO) {
        try {
            Result.success(block())
        } catch (ex: StockToolsApiException) {
            Result.failure(ex)
        } catch (ex: Exception) {
            // Errors that are already StockToolsApiException keep their status code; anything
            // else, such as an IOException or a bad URL, gets a null status.
            Result.failure(StockToolsApiException(statusCode = null, message = ex.message ?: "Network error", cause = ex))
        }
    }

    companion object {
        /**
         * The connect limit is 5 s; the read limit of 15 s applies to each blocking read.
         */
        private const val CONNECT_TIMEOUT_MS = 5_000
        private const val READ_TIMEOUT_MS = 15_000
    }
}
