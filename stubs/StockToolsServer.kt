package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Stand-in for the Stock Tools server, which can't be had here; written from StockToolsApiClient's
 * calls: GET /api/health (no key), GET /api/stocktakes?status=Open, POST /api/stocktakes/{id}/tallies,
 * POST /api/stocktakes/quick. Every call but health needs the X-Api-Key header (else 401); errors
 * are JSON {"error": ...}. Keeps its sessions and the uploaded tallies, lines included, in memory:
 * a tally is keyed by its external_tally_id within its session, so uploading it again replaces it
 * and answers "updated"; a quick upload makes (or reuses, by external_session_id) a quick session.
 * In a test: StockToolsServer(key).start() on a free loopback port (baseUrl); addSession() opens one.
 */
class StockToolsServer(private val apiKey: String, port: Int = 0) {
    class Session(val id: Int, val name: String, val location: String?, val isQuick: Boolean, val externalId: String? = null) {
        val status = "Open"
        val startedAt = Instant.now().toString()
        /** external_tally_id to the tally as last uploaded, with the "tally_id" given to it. */
        val tallies = LinkedHashMap<String, JSONObject>()
    }

    val sessions = mutableListOf<Session>()
    private var nextTallyId = 1
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/") { exchange ->
            try {
                respond(exchange)
            } finally {
                exchange.close()
            }
        }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    @Synchronized
    fun addSession(name: String, location: String? = null): Int =
        Session(sessions.size + 1, name, location, isQuick = false).also { sessions += it }.id

    private fun respond(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimEnd('/')
        val (code, body) = try {
            when {
                path == "/api/health" -> 200 to JSONObject().put("status", "ok")
                exchange.requestHeaders.getFirst("X-Api-Key") != apiKey -> 401 to error("Invalid or missing API key")
                else -> route(exchange.requestMethod, path, exchange.requestURI.query, exchange.requestBody.reader().readText())
            }
        } catch (e: JSONException) {
            400 to error("Bad request: ${e.message}")
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    @Synchronized
    private fun route(method: String, path: String, query: String?, text: String): Pair<Int, Any> {
        val parts = path.split('/')  // "", "api", "stocktakes", id, "tallies"
        return when {
            method == "GET" && path == "/api/stocktakes" -> {
                val status = query?.split('&')?.firstOrNull { it.startsWith("status=") }?.substringAfter('=')
                200 to JSONArray(sessions.filter { status == null || it.status.equals(status, true) }.map(::toJson))
            }
            method == "POST" && path == "/api/stocktakes/quick" -> {
                val body = JSONObject(text)
                val externalId = body.optString("external_session_id").ifEmpty { null }
                val session = sessions.firstOrNull { externalId != null && it.externalId == externalId }
                    ?: Session(sessions.size + 1, body.optString("session_name", "Quick stocktake"),
                        body.optString("location").ifEmpty { null }, isQuick = true, externalId).also { sessions += it }
                upload(session, body.getJSONObject("tally"))
            }
            method == "POST" && parts.size == 5 && parts[2] == "stocktakes" && parts[4] == "tallies" -> {
                val session = sessions.firstOrNull { it.id.toString() == parts[3] }
                    ?: return 404 to error("Stocktake ${parts[3]} not found")
                upload(session, JSONObject(text))
            }
            else -> 404 to error("No such endpoint: $method $path")
        }
    }

    private fun upload(session: Session, tally: JSONObject): Pair<Int, Any> {
        val previous = session.tallies[tally.getString("external_tally_id")]
        tally.put("tally_id", previous?.getInt("tally_id") ?: nextTallyId++)
        session.tallies[tally.getString("external_tally_id")] = tally
        return (if (previous == null) 201 else 200) to JSONObject().put("session_id", session.id)
            .put("tally_id", tally.getInt("tally_id")).put("created", previous == null).put("updated", previous != null)
    }

    private fun toJson(s: Session) = JSONObject().put("session_id", s.id).put("name", s.name).put("location", s.location)
        .put("status", s.status).put("is_quick", s.isQuick).put("started_at", s.startedAt).put("tally_count", s.tallies.size)

    private fun error(message: String) = JSONObject().put("error", message)
}

/** Starts the stand-in on this machine: arguments port (8080), API key ("test-key"), then names of open sessions. */
fun main(args: Array<String>) {
    val server = StockToolsServer(args.getOrElse(1) { "test-key" }, args.getOrElse(0) { "8080" }.toInt())
    args.drop(2).forEach { server.addSession(it) }
    server.start()
    println("Stock Tools stand-in at ${server.baseUrl}, API key \"${args.getOrElse(1) { "test-key" }}\"")
}
