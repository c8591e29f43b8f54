/*
 * Stand-in for the ad server, which is not rebuilt here: a small HTTP server on 127.0.0.1 that
 * serves the creative files it is given and records every request it gets. Paths under /track/
 * are tracking endpoints and answer 200 with no body; any other unknown path answers 404.
 */
package io.adn.sdk.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class AdServerStub : AutoCloseable {

    private val files = ConcurrentHashMap<String, ByteArray>()
    val requests: MutableList<String> = CopyOnWriteArrayList()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            requests.add(exchange.requestURI.toString())
            val body = files[path] ?: if (path.startsWith("/track/")) ByteArray(0) else null
            exchange.sendResponseHeaders(if (body == null) 404 else 200, if (body == null || body.isEmpty()) -1 else body.size.toLong())
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }

    fun url(path: String): String = "http://127.0.0.1:${server.address.port}$path"

    /**
     * Serves content at path and gives its URL.
     */
    fun serve(path: String, content: ByteArray): String {
        files[path] = content
        return url(path)
    }

    override fun close() = server.stop(0)
}
