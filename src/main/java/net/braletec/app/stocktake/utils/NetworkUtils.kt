package net.braletec.app.stocktake.utils

import java.net.InetSocketAddress
import java.net.Socket

object NetworkUtils {
    /**
     * True when a TCP connection to host:port (SMB's 445 by default) opens within the timeout; a
     * name that does not resolve counts as unreachable.
     */
    fun isLanHostReachable(host: String, port: Int = 445, timeoutMs: Int = 3_000): Boolean =
        try {
            // This blocks the caller for up to the timeout, plus any name lookup. The socket is
            // closed right after a successful connect.
            Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
            true
        } catch (e: Exception) {
            false
        }
}
