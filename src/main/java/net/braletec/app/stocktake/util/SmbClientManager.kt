/*
 * Opens authenticated SMB sessions to a disk share with the smbj library and runs file writes,
 * existence checks, directory creation and connection tests over them. Each public suspend
 * operation switches to the IO dispatcher and calls openConnection, which retries
 * openConnectionOnce with backoff. It then works on the returned DiskShare and closes the
 * SmbConnection in a finally block, so one connection serves one call. Every path is passed
 * through sanitizeSmbPath and buildPath, which clean each segment and join the segments with
 * backslashes under the optional base path. Failures come back as Result values rather than thrown
 * exceptions, except that fileExists reports any failure as false.
 */
package net.braletec.app.stocktake.util

import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.connection.Connection
import com.hierynomus.smbj.session.Session
import com.hierynomus.smbj.share.DiskShare
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import net.braletec.app.stocktake.utils.NetworkUtils
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.EnumSet
import java.util.concurrent.TimeUnit

/**
 * Manages SMB connections and file operations on a network share.
 */
class SmbClientManager {

    /**
     * SMB configuration data class
     */
    data class SmbConfig(
        val server: String,
        val share: String,
        val username: String,
        val password: String,
        val workgroup: String = "WORKGROUP",
        val basePath: String? = null
    )

    /** Keeps an SMB share connection open for multiple file operations. */
    class SmbConnection internal constructor(
        private val client: SMBClient,
        internal val connection: Connection,
        internal val session: Session,
        val diskShare: DiskShare
    ) {
        /**
         * Releases the share, session and connection, then the client that created them; every
         * close error is swallowed, so this can run in finally blocks without masking the real
         * result.
         */
        fun close() {
            closeQuietly(connection, session, diskShare)
            try {
                client.close()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Opens an SMB connection, validates it, and returns handles for reuse.
     * Retries transient network failures.
     */
    suspend fun openConnection(config: SmbConfig): Result<SmbConnection> = withContext(Dispatchers.IO) {
        // Holds the most recent failure so the final error can carry it as its cause once all
        // attempts are used up.
        var lastError: Throwable? = null
        repeat(MAX_CONNECT_ATTEMPTS) { attempt ->
            if (attempt > 0) {
                // The delay before attempt n is RETRY_DELAYS_MS[n-1], so attempt 2 waits 750 ms
                // and attempt 3 waits 2000 ms; the first attempt never waits.
                delay(RETRY_DELAYS_MS[attempt - 1])
            }
            val result = openConnectionOnce(config)
            if (result.isSuccess) return@withContext result
            lastError = result.exceptionOrNull()
            // Stops at once on errors that retrying cannot help; an authentication message ends
            // the loop even when the error is an IOException that isRetryable accepts.
            if (!isRetryable(lastError) || isAuthenticationFailure(lastError)) {
                return@withContext result
            }
        }
        // Reached only when all three attempts failed with retryable errors; the last underlying
        // error is kept as the cause.
        Result.failure(
            Exception(
                "Could not connect to the network share after $MAX_CONNECT_ATTEMPTS attempts." +
                    " Check Wi\u2011Fi and SMB settings.",
                lastError
            )
        )
    }

    private suspend fun openConnectionOnce(config: SmbConfig): Result<SmbConnection> {
        // Checks that the host is reachable before any SMB client is built, so an unreachable
        // server fails without allocating a client.
        if (!NetworkUtils.isLanHostReachable(config.server)) {
            return Result.failure(
                Exception("Cannot reach ${config.server} on the network. Check Wi\u2011Fi is connected.")
            )
        }

        val client = createSmbClient()
        // These handles are declared outside withTimeout so both catch blocks can close whatever
        // was opened before the failure.
        var smbConnection: Connection? = null
        var session: Session? = null
        var diskShare: DiskShare? = null

        return try {
            // Connect, authenticate and share lookup together get one 20-second budget, on top of
            // the client's own socket timeouts.
            withTimeout(CONNECT_ATTEMPT_TIMEOUT_MS) {
                smbConnection = client.connect(config.server)

                // A blank workgroup is passed as null rather than as an empty domain.
                val authContext = AuthenticationContext(
                    config.username,
                    config.password.toCharArray(),
                    config.workgroup.ifBlank { null }
                )

                session = smbConnection!!.authenticate(authContext)
                // If the named share is not a disk share, the cast throws ClassCastException,
                // which the generic catch turns into a failure.
                diskShare = session!!.connectShare(config.share) as DiskShare
            }

            Result.success(
                SmbConnection(
                    client = client,
                    connection = smbConnection!!,
                    session = session!!,
                    diskShare = diskShare!!
                )
            )
        } catch (e: TimeoutCancellationException) {
            // This catch must come before the Exception catch, because
            // TimeoutCancellationException is itself an Exception and would otherwise get no
            // timeout message.
            closeQuietly(smbConnection, session, diskShare)
            try {
                client.close()
            } catch (_: Exception) {
            }
            Result.failure(Exception("Connection timed out - check server address and network", e))
        } catch (e: Exception) {
            closeQuietly(smbConnection, session, diskShare)
            try {
                client.close()
            } catch (_: Exception) {
            }
            Result.failure(e)
        }
    }

    /**
     * Writes a file to the SMB share (opens and closes a connection per call).
     */
    suspend fun writeFile(config: SmbConfig, filePath: String, content: ByteArray): Result<Unit> =
        withContext(Dispatchers.IO) {
            // A fresh connection is opened for this single write and is closed even when the write
            // fails.
            openConnection(config).fold(
                onSuccess = { connection ->
                    try {
                        writeFileToShare(connection.diskShare, config.basePath, filePath, content)
                    } finally {
                        connection.close()
                    }
                },
                onFailure = { Result.failure(it) }
            )
        }

    /**
     * Resolves a unique filename and writes content on a single SMB connection.
     */
    suspend fun writeFileWithUniqueFilename(
        config: SmbConfig,
        baseFileName: String,
        content: ByteArray
    ): Result<String> = withContext(Dispatchers.IO) {
        openConnection(config).fold(
            onSuccess = { connection ->
                try {
                    // The name is resolved and the file written on the same connection, which
                    // saves a second connect and login.
                    val fileName = resolveUniqueFilenameOnShare(
                        connection.diskShare,
                        config.basePath,
                        baseFileName
                    )
                    writeFileToShare(connection.diskShare, config.basePath, fileName, content).fold(
                        onSuccess = { Result.success(fileName) },
                        onFailure = { Result.failure(it) }
                    )
                } finally {
                    connection.close()
                }
            },
            onFailure = { Result.failure(it) }
        )
    }

    /**
     * Works on a share that is already open, so callers that keep a connection can write several
     * files without reconnecting.
     */
    fun writeFileToShare(
        diskShare: DiskShare,
        basePath: String?,
        filePath: String,
        content: ByteArray
    ): Result<Unit> {
        return try {
            // An example: basePath "Exports" and filePath "Stock/List.pdf" resolve to
            // "Exports\Stock\List.pdf".
            val fullPath = buildPath(basePath?.let { sanitizeSmbPath(it) }, sanitizeSmbPath(filePath))
            // FILE_OVERWRITE_IF creates the file if it is missing and truncates it if it exists,
            // so the old content is replaced rather than appended to.
            val file = diskShare.openFile(fullPath, EnumSet.of(AccessMask.GENERIC_WRITE), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OVERWRITE_IF, null)
            try {
                // The use block closes the stream, and the finally block then closes the file
                // handle even when write throws.
                file.outputStream.use { output -> output.write(content) }
            } finally {
                file.close()
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Creates directory if it doesn't exist
     */
    suspend fun createDirectoryIfNotExists(config: SmbConfig, folderPath: String): Result<Boolean> = withContext(Dispatchers.IO) {
        openConnection(config).fold(
            onSuccess = { connection ->
                try {
                    // The folder path is resolved against the share root, not against basePath,
                    // and leading or trailing separators are trimmed.
                    val path = sanitizeSmbPath(folderPath).replace('/', '\\').trim('\\')
                    // Returns true both when the folder already existed and when it was just
                    // created; a failed mkdir becomes a failure.
                    if (connection.diskShare.folderExists(path)) {
                        Result.success(true)
                    } else {
                        connection.diskShare.mkdir(path)
                        Result.success(true)
                    }
                } catch (e: Exception) {
                    Result.failure(e)
                } finally {
                    connection.close()
                }
            },
            onFailure = { Result.failure(it) }
        )
    }

    /**
     * Checks if a file exists on the SMB share
     */
    suspend fun fileExists(config: SmbConfig, fileName: String): Boolean = withContext(Dispatchers.IO) {
        // A failed connection also yields false, so callers cannot tell "missing" apart from
        // "unreachable".
        val connection = openConnection(config).getOrNull() ?: return@withContext false
        try {
            fileExistsOnShare(connection.diskShare, config.basePath, fileName)
        } finally {
            connection.close()
        }
    }

    /**
     * Checks if a file exists on the SMB share using an open disk share.
     */
    private fun fileExistsOnShare(
        diskShare: DiskShare,
        basePath: String?,
        fileName: String
    ): Boolean {
        return try {
            val fullPath = buildPath(basePath?.let { sanitizeSmbPath(it) }, sanitizeSmbPath(fileName))
            diskShare.fileExists(fullPath)
        } catch (e: Exception) {
            // Any error during the lookup counts as not found.
            false
        }
    }

    /**
     * Resolves a unique filename by checking whether the proposed name already exists.
     *
     * @param config The SMB configuration
     * @param baseFileName The desired filename including extension (e.g. "RackList.pdf")
     * @return Result with the resolved filename
     */
    suspend fun resolveUniqueFilename(config: SmbConfig, baseFileName: String): Result<String> =
        withContext(Dispatchers.IO) {
            openConnection(config).fold(
                onSuccess = { connection ->
                    try {
                        Result.success(
                            resolveUniqueFilenameOnShare(connection.diskShare, config.basePath, baseFileName)
                        )
                    } finally {
                        connection.close()
                    }
                },
                onFailure = { Result.failure(it) }
            )
        }

    private fun resolveUniqueFilenameOnShare(
        diskShare: DiskShare,
        basePath: String?,
        baseFileName: String
    ): String {
        // The base name is used unchanged when it is free; numbering starts only on a collision.
        if (!fileExistsOnShare(diskShare, basePath, baseFileName)) {
            return baseFileName
        }

        // Only a dot after the first character marks an extension, so ".env" has no extension and
        // would become ".env_2".
        val dotIndex = baseFileName.lastIndexOf('.')
        val nameWithoutExt = if (dotIndex > 0) baseFileName.substring(0, dotIndex) else baseFileName
        val ext = if (dotIndex > 0) baseFileName.substring(dotIndex) else ""

        // Suffixes start at 2: "RackList.pdf" becomes "RackList_2.pdf", then "RackList_3.pdf", and
        // so on up to _999.
        for (i in 2..999) {
            val candidate = "${nameWithoutExt}_$i$ext"
            if (!fileExistsOnShare(diskShare, basePath, candidate)) {
                return candidate
            }
        }

        // If _2 through _999 are all taken, _1000 is returned without being checked.
        return "${nameWithoutExt}_1000$ext"
    }

    /**
     * Tests SMB connection without writing files
     */
    suspend fun testConnection(config: SmbConfig): Result<Unit> = withContext(Dispatchers.IO) {
        openConnection(config).fold(
            onSuccess = { connection ->
                try {
                    // Listing the share root proves that the session can read the share, beyond
                    // just having connected to it.
                    connection.diskShare.list("")
                    Result.success(Unit)
                } catch (e: Exception) {
                    Result.failure(e)
                } finally {
                    connection.close()
                }
            },
            onFailure = { Result.failure(it) }
        )
    }

    /**
     * Sanitizes each segment of a path and rejoins the non-empty ones with backslashes.
     */
    private fun sanitizeSmbPath(path: String): String {
        // Relative segments vanish here: in "a/../b", ".." loses its trailing dots and becomes
        // empty, so the result is "a\b".
        return path.split('/', '\\')
            .map { sanitizePathComponent(it) }
            .filter { it.isNotEmpty() }
            .joinToString("\\")
    }

    private fun buildPath(basePath: String?, filePath: String): String {
        // The inputs may already be sanitized, which is harmless because sanitizing twice gives
        // the same segments.
        val safeBasePath = basePath?.let { sanitizeSmbPath(it).replace('/', '\\').trim('\\') }
        val safeFilePath = sanitizeSmbPath(filePath).replace('/', '\\').trim('\\')
        return when {
            // A base path with an empty file path resolves to the base itself; with no base path,
            // the file path stands alone.
            safeBasePath != null && safeFilePath.isNotEmpty() -> "$safeBasePath\\$safeFilePath"
            safeBasePath != null -> safeBasePath
            else -> safeFilePath
        }
    }

    companion object {
        /**
         * This is the per-attempt limit applied by withTimeout in openConnectionOnce, separate
         * from the client socket timeouts.
         */
        private const val CONNECT_ATTEMPT_TIMEOUT_MS = 20_000L
        private const val MAX_CONNECT_ATTEMPTS = 3
        /**
         * Holds one entry fewer than MAX_CONNECT_ATTEMPTS, one delay for each retry after the
         * first attempt.
         */
        private val RETRY_DELAYS_MS = longArrayOf(750L, 2000L)

        /**
         * Cleans a single path segment for use on the share, limited to 255 characters: drops the
         * characters Windows forbids (\ / : * ? " < > |) and control characters, strips trailing
         * dots and spaces, and collapses runs of whitespace into one space.
         */
        fun sanitizePathComponent(segment: String): String {
            // The steps run in order: for example "  a  b. " loses ". " to the trailing rule,
            // collapses to " a b" and trims to "a b".
            return segment
                .replace(Regex("[\\\\/:*?\"<>|]"), "")
                .replace(Regex("[\\x00-\\x1F]"), "")
                .replace(Regex("[. ]+$"), "")
                .replace(Regex("\\s+"), " ")
                .take(255)
                .trim()
        }

        /**
         * A new client is built on every attempt; it is owned by the returned SmbConnection or
         * closed in the catch blocks on failure.
         */
        private fun createSmbClient(): SMBClient {
            val smbjConfig = com.hierynomus.smbj.SmbConfig.builder()
                .withTimeout(15, TimeUnit.SECONDS)
                .withSoTimeout(30, TimeUnit.SECONDS)
                .build()
            return SMBClient(smbjConfig)
        }

        private fun isRetryable(error: Throwable?): Boolean {
            // A missing error counts as retryable, so a failure without an exception keeps the
            // loop going.
            if (error == null) return true
            if (error is TimeoutCancellationException) return true
            if (error is ConnectException) return true
            if (error is SocketTimeoutException) return true
            if (error is NoRouteToHostException) return true
            if (error is UnknownHostException) return true
            // IOException covers most socket failures, so the message check below mostly serves
            // other exception types.
            if (error is IOException) return true

            // Falls back to matching lowercase message text for errors whose type does not reveal
            // a network problem.
            val message = error.message?.lowercase() ?: ""
            return message.contains("timeout") ||
                message.contains("timed out") ||
                message.contains("connection reset") ||
                message.contains("connection refused") ||
                message.contains("network is unreachable") ||
                message.contains("host is unreachable") ||
                message.contains("broken pipe")
        }

        private fun isAuthenticationFailure(error: Throwable?): Boolean {
            if (error == null) return false
            val message = error.message?.lowercase() ?: ""
            // This is a text match on the message, since the code does not inspect any SMB status
            // code.
            return message.contains("authentication") ||
                message.contains("logon failure") ||
                message.contains("access denied") ||
                message.contains("status_logon_failure")
        }

        private fun closeQuietly(
            connection: Connection?,
            session: Session?,
            diskShare: DiskShare?
        ) {
            // Closes from the innermost handle outward, the share, then the session, then the
            // connection; each step has its own try so one failure does not skip the rest, and
            // null handles are skipped.
            try {
                diskShare?.close()
            } catch (_: Exception) {
            }
            try {
                session?.close()
            } catch (_: Exception) {
            }
            try {
                connection?.close()
            } catch (_: Exception) {
            }
        }
    }
}
