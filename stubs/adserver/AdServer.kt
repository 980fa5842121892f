// Stand-in for the in-app ad SDK's ad server (not reachable from here): a small HTTP server on
// 127.0.0.1 that serves the core script (CoreScript.kt), the placements' catalog frames and the
// files put on it, and keeps the client error captures posted to it. Point the SDK at it with
// the system property `hyprmx.baseUrl` (see baseUrl).
package adserver

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray

class AdServer(private val placements: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val files = HashMap<String, ByteArray>()

    /** The core script's answer to initialization (see CoreScript.source). */
    @Volatile
    var initialization: String = "{}"

    /** Bodies of the client error captures received, in order. */
    val errorCaptures: MutableList<String> = CopyOnWriteArrayList()

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = exchange.requestBody.readBytes()
            val answer: ByteArray? = when {
                exchange.requestMethod == "POST" && path == "/client_error_captures" -> {
                    errorCaptures.add(body.decodeToString())
                    "{}".toByteArray()
                }
                exchange.requestMethod == "POST" && path.startsWith("/catalog_frames/") ->
                    catalogFrame(path.removePrefix("/catalog_frames/"))?.toByteArray()
                path == "/core.js" -> CoreScript.source(placements, baseUrl, initialization).toByteArray()
                else -> synchronized(files) { files[path] }
            }
            if (answer == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.sendResponseHeaders(200, answer.size.toLong())
                exchange.responseBody.use { it.write(answer) }
            }
            exchange.close()
        }
        server.start()
    }

    /** The catalog frame given with the offer of the placement [name] ("catalog_frame"), or null. */
    private fun catalogFrame(name: String): String? {
        val list = JSONArray(placements)
        for (i in 0 until list.length()) {
            val offer = list.getJSONObject(i).takeIf { it.optString("name") == name }?.optJSONObject("offer")
            if (offer != null && offer.has("catalog_frame")) return offer.getString("catalog_frame")
        }
        return null
    }

    /** Serves [bytes] at [path]. */
    fun put(path: String, bytes: ByteArray) {
        synchronized(files) { files[path] = bytes }
    }

    override fun close() = server.stop(0)
}
