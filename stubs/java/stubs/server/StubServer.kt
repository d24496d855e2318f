package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress

/**
 * Stand-in for the servers the app talks to: a loopback HTTP server on 127.0.0.1. It serves the
 * configuration CDN from the files of stubs/cdn/ (ETag on each, 304 when If-None-Match matches, 404
 * when missing); other parts add the routes of their servers with [route].
 */
object StubServer {
    private const val PORT = 8765

    private val root = File("stubs/cdn")
    private var server: HttpServer? = null

    /**
     * Starts the server once; later calls keep the running one. When the port is taken, the server
     * started by another copy of this class (another Robolectric sandbox of the JVM) answers.
     */
    @Synchronized
    fun start() {
        if (server != null) return
        server = try {
            HttpServer.create(InetSocketAddress("127.0.0.1", PORT), 0)
        } catch (e: BindException) {
            return
        }.apply {
            createContext("/") { serveFile(it) }
            start()
        }
        XRayEndpoints.install()
    }

    /** Stops the server, so that the app finds its servers unreachable; [start] brings it back. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Answers every request whose path starts with [prefix] with [handler]. */
    fun route(prefix: String, handler: HttpHandler) {
        server!!.createContext(prefix, handler)
    }

    private fun serveFile(exchange: HttpExchange) = try {
        respond(exchange)
    } finally {
        exchange.close()
    }

    private fun respond(exchange: HttpExchange) {
        val file = File(root, exchange.requestURI.path)
        if (!file.isFile) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val bytes = file.readBytes()
        val etag = "\"${Integer.toHexString(bytes.contentHashCode())}\""
        exchange.responseHeaders.add("ETag", etag)
        if (exchange.requestHeaders.getFirst("If-None-Match") == etag) {
            exchange.sendResponseHeaders(304, -1)
            return
        }
        exchange.responseHeaders.add("Content-Type", if (file.extension == "json") "application/json" else "application/octet-stream")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
