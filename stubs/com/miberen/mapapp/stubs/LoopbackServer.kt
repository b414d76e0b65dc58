/*
 * Part of the stand-ins of stubs/: the loopback HTTP server they share (TileServerStub,
 * WmsServerStub, GeocoderStub, RoutingServerStub), each answering in its own [handle].
 */
package com.miberen.mapapp.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/** An HTTP server on 127.0.0.1, on [requestedPort] (0: a free one), handing each request to [handle]. */
abstract class LoopbackServer(private val requestedPort: Int = 0) {
    private var server: HttpServer? = null

    val port get() = server?.address?.port ?: error("not started")
    val baseUrl get() = "http://127.0.0.1:$port"

    /** Starts serving; each exchange is closed after [handle]. */
    protected fun startServer() {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0).apply {
            createContext("/") { ex ->
                try {
                    handle(ex)
                } finally {
                    ex.close()
                }
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    protected abstract fun handle(ex: HttpExchange)
}
