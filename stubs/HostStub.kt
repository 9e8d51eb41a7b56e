// Stand-in (not the real services): one small HTTP server on 127.0.0.1 playing the master server, the data
// host, the patch host and the update host for the client. It serves the files under stubs/host; the master's
// config document names this server itself for every endpoint, and its play-allowed answer always refuses.
package net.telvetra.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

/**
 * Routes:
 * - `GET /v1/tenants/{slug}/config`: `host/master/{slug}.json`, with `{{base}}` replaced by this server's URL and
 *   `{{game_port}}` by [gamePort]; 404 for an unknown tenant.
 * - `GET /v1/tenants/{slug}/play`: always `{"allowed": false, "reason": "not_licensed"}` (a licence answer).
 * - `POST /v1/tenants/{slug}/google` `{"id_token": …}`: game credentials derived from the token.
 * - anything else: the file at that path under [root] (`/data/…` is the data host, `/BGM/…` and `/System/…` its
 *   client root), honouring `Range: bytes=N-`; 404 when absent.
 */
class HostStub(private val root: File, private val gamePort: Int = 6900, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val pool = java.util.concurrent.Executors.newFixedThreadPool(8)

    /** Paths requested so far, in order. */
    val requests: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

    /** While set, files are served only once it opens (a test holds a download to cancel it before it ends). */
    @Volatile var hold: java.util.concurrent.CountDownLatch? = null
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex -> ex.use { handle(it) } }
        server.executor = pool
    }

    fun start(): HostStub = apply { server.start() }

    fun stop() {
        server.stop(0)
        pool.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        val path = java.net.URLDecoder.decode(ex.requestURI.rawPath, "UTF-8")
        requests += path
        val tenant = Regex("^/v1/tenants/([^/]+)/(config|play|google)$").find(path)
        when {
            tenant?.groupValues?.get(2) == "google" -> google(ex)
            tenant?.groupValues?.get(2) == "play" ->
                send(ex, 200, """{"allowed": false, "reason": "not_licensed"}""".toByteArray(), "application/json")
            tenant != null -> {
                val file = File(root, "master/${tenant.groupValues[1]}.json")
                if (!file.isFile) return send(ex, 404, """{"reason": "not_found"}""".toByteArray(), "application/json")
                val json = file.readText().replace("{{base}}", baseUrl).replace("{{game_port}}", gamePort.toString())
                send(ex, 200, json.toByteArray(), "application/json")
            }
            else -> serveFile(ex, File(root, path.trimStart('/')))
        }
    }

    /**
     * Exchanges a Google ID token for game credentials derived from it (the same token always gets the same
     * account), on the game stand-in at [gamePort].
     */
    private fun google(ex: HttpExchange) {
        val token = runCatching { org.json.JSONObject(String(ex.requestBody.readBytes())).optString("id_token") }
            .getOrNull().orEmpty()
        if (token.isBlank()) {
            return send(ex, 400, """{"error": "missing id_token"}""".toByteArray(), "application/json")
        }
        val digest = java.security.MessageDigest.getInstance("SHA-256").digest(token.toByteArray())
            .joinToString("") { "%02x".format(it) }
        val json = org.json.JSONObject().put("host", "127.0.0.1").put("port", gamePort.toString())
            .put("username", "g_" + digest.take(10)).put("password", digest.substring(10, 26))
        send(ex, 200, json.toString().toByteArray(), "application/json")
    }

    private fun serveFile(ex: HttpExchange, file: File) {
        hold?.await()
        if (!file.canonicalPath.startsWith(root.canonicalPath) || !file.isFile) {
            return send(ex, 404, "not found".toByteArray(), "text/plain")
        }
        val bytes = file.readBytes()
        val from = Regex("bytes=(\\d+)-").find(ex.requestHeaders.getFirst("Range").orEmpty())
            ?.groupValues?.get(1)?.toInt()
        when {
            from == null -> send(ex, 200, bytes, "application/octet-stream")
            from >= bytes.size -> send(ex, 416, ByteArray(0), "application/octet-stream")
            else -> {
                ex.responseHeaders.add("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
                send(ex, 206, bytes.copyOfRange(from, bytes.size), "application/octet-stream")
            }
        }
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }
}
