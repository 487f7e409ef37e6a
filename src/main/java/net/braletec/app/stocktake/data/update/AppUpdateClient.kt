package net.braletec.app.stocktake.data.update

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Reads the update manifest, a JSON object {"versionCode", "versionName", "apkUrl"}, and downloads
 * the APK it names. A relative apkUrl is resolved against the manifest's address.
 */
class AppUpdateClient(private val manifestUrl: String = updateManifestUrl) {

    suspend fun fetchRemoteVersion(): Result<RemoteAppVersion> = withContext(Dispatchers.IO) {
        runCatching {
            // The whole body is read as text first; a body that is not a JSON object makes
            // JSONObject throw, which runCatching turns into a failed Result.
            val json = JSONObject(get(manifestUrl) { it.inputStream.bufferedReader().readText() })
            // apkUrl is resolved against the manifest address: "app.apk" beside
            // /update/version.json becomes /update/app.apk, while an absolute apkUrl is kept as
            // is.
            RemoteAppVersion(
                versionCode = json.getLong("versionCode"),
                versionName = json.getString("versionName"),
                apkUrl = URL(URL(manifestUrl), json.getString("apkUrl")).toString()
            )
        }
    }

    /**
     * Writes the APK to target, reporting bytes downloaded and the total (-1 when the server sends
     * no length) after each chunk.
     */
    suspend fun downloadApk(
        apkUrl: String,
        target: File,
        onProgress: (downloaded: Long, total: Long) -> Unit
    ): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            get(apkUrl) { connection ->
                val total = connection.contentLengthLong
                // The mkdirs result is ignored; if the folder cannot be made, outputStream throws
                // and the Result fails.
                target.parentFile?.mkdirs()
                connection.inputStream.use { input ->
                    target.outputStream().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        var downloaded = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            downloaded += read
                            // Runs on the IO dispatcher after every chunk, so callers must move to
                            // the main thread before touching UI state.
                            onProgress(downloaded, total)
                        }
                    }
                }
                target
            }
        }
    }

    private fun <T> get(url: String, read: (HttpURLConnection) -> T): T {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
        }
        try {
            // Any answer outside 2xx becomes an IOException, including redirects that
            // HttpURLConnection does not follow itself.
            if (connection.responseCode !in 200..299) {
                throw IOException("Update server answered HTTP ${connection.responseCode}")
            }
            return read(connection)
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        /**
         * The read limit applies to each blocking read, not to the whole download, so a slow but
         * steady transfer never times out.
         */
        private const val CONNECT_TIMEOUT_MS = 5_000
        private const val READ_TIMEOUT_MS = 30_000

        // The app names no update host; this points at the stand-in in stubs/update served on this
        // machine (see README) and may be set to another address before a check.
        var updateManifestUrl = "http://localhost:8089/update/version.json"
    }
}
