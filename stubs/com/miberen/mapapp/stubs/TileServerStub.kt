/*
 * STAND-IN for the WMTS service of the Swiss federal geoportal (https://wmts.geo.admin.ch), an
 * outside server that cannot be reached here. Not the real service: it generates a capabilities
 * document for the layer ids in wmts-layers.txt (next to this file) and draws every tile.
 * Tests point the app at it with the preference "server.wmts.geo.admin.ch" = [baseUrl].
 */
package com.miberen.mapapp.stubs

import com.sun.net.httpserver.HttpExchange
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO

/**
 * A local WMTS server on 127.0.0.1: GET [CAPABILITIES_PATH] gives the capabilities (one
 * TileMatrixSet "3857_18", zoom 0..18, with a Time dimension), and GET
 * /1.0.0/{layer}/default/{time}/3857/{z}/{x}/{y}.png a 256x256 PNG showing "z/x/y".
 *
 * @param requestedPort the port, 0 for a free one
 * @param layers the layer ids served, by default those of wmts-layers.txt
 */
class TileServerStub(requestedPort: Int = 0, val layers: List<String> = defaultLayers()) : LoopbackServer(requestedPort) {

    /** Requests answered so far (capabilities and tiles, found or not). */
    val requests = AtomicInteger()

    fun start(): TileServerStub {
        System.setProperty("java.awt.headless", "true")
        startServer()
        return this
    }

    override fun handle(ex: HttpExchange) {
        requests.incrementAndGet()
        val path = ex.requestURI.path
        val body = if (ex.requestMethod != "GET") null
        else if (path == CAPABILITIES_PATH) capabilities().toByteArray()
        else tile(path)
        if (body == null) {
            ex.sendResponseHeaders(404, -1)
            return
        }
        ex.responseHeaders.add("Content-Type", if (path == CAPABILITIES_PATH) "text/xml; charset=utf-8" else "image/png")
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.write(body)
    }

    /** The PNG for /1.0.0/{layer}/default/{time}/3857/{z}/{x}/{y}.png, null if there is none. */
    private fun tile(path: String): ByteArray? {
        val p = path.removePrefix("/").removeSuffix(".png").split("/")
        if (p.size != 8 || p[0] != "1.0.0" || p[1] !in layers || p[2] != "default" || p[3] !in TIMES || p[4] != "3857") {
            return null
        }
        val z = p[5].toIntOrNull() ?: return null
        val x = p[6].toLongOrNull() ?: return null
        val y = p[7].toLongOrNull() ?: return null
        if (z !in 0..MAX_ZOOM || x !in 0 until (1L shl z) || y !in 0 until (1L shl z)) return null

        val img = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        val hue = Math.floorMod((p[1].hashCode() * 31 + z) * 31 + (x * 7 + y * 13).toInt(), 360) / 360f
        g.color = Color.getHSBColor(hue, 0.35f, 0.95f)
        g.fillRect(0, 0, 256, 256)
        g.color = Color.DARK_GRAY
        g.stroke = BasicStroke(4f)
        g.drawRect(2, 2, 251, 251)
        try {
            g.font = Font(Font.SANS_SERIF, Font.BOLD, 24)
            g.drawString("$z/$x/$y", 20, 136)
        } catch (e: Throwable) {
            // no fonts on this machine: the colour still tells the tiles apart
        }
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    /** A WMTS 1.0.0 capabilities document like the real service's, with urls to this server. */
    fun capabilities(): String = buildString {
        append("""<?xml version="1.0" encoding="UTF-8"?>
<Capabilities xmlns="http://www.opengis.net/wmts/1.0" xmlns:ows="http://www.opengis.net/ows/1.1" xmlns:xlink="http://www.w3.org/1999/xlink" version="1.0.0">
<ows:ServiceIdentification><ows:Title>WMTS BGDI (stand-in)</ows:Title></ows:ServiceIdentification>
<Contents>
""")
        for (id in layers) {
            append("""<Layer><ows:Title>$id (stand-in)</ows:Title><ows:Identifier>$id</ows:Identifier>
<Style isDefault="true"><ows:Title>$id</ows:Title><ows:Identifier>default</ows:Identifier></Style>
<Format>image/png</Format>
<Dimension><ows:Identifier>Time</ows:Identifier><Default>${TIMES[0]}</Default>${TIMES.joinToString("") { "<Value>$it</Value>" }}</Dimension>
<TileMatrixSetLink><TileMatrixSet>3857_18</TileMatrixSet></TileMatrixSetLink>
<ResourceURL format="image/png" resourceType="tile" template="$baseUrl/1.0.0/$id/{Style}/{Time}/3857/{TileMatrix}/{TileCol}/{TileRow}.png"/>
</Layer>
""")
        }
        append("<TileMatrixSet><ows:Identifier>3857_18</ows:Identifier><ows:SupportedCRS>urn:ogc:def:crs:EPSG:3857</ows:SupportedCRS>\n")
        for (z in 0..MAX_ZOOM) {
            val n = 1L shl z
            append("<TileMatrix><ows:Identifier>$z</ows:Identifier><ScaleDenominator>${559082264.0287178 / n}</ScaleDenominator>")
            append("<TopLeftCorner>-20037508.342789244 20037508.342789244</TopLeftCorner><TileWidth>256</TileWidth>")
            append("<TileHeight>256</TileHeight><MatrixWidth>$n</MatrixWidth><MatrixHeight>$n</MatrixHeight></TileMatrix>\n")
        }
        append("</TileMatrixSet>\n</Contents>\n</Capabilities>\n")
    }

    companion object {
        const val CAPABILITIES_PATH = "/EPSG/3857/1.0.0/WMTSCapabilities.xml"
        const val MAX_ZOOM = 18
        /** The Time values offered; the first is the default, as "current" is at the real service. */
        val TIMES = listOf("current", "20240101")
        /** The layer list, read from the source tree (tests run in the project directory). */
        val LAYERS_FILE = File("stubs/com/miberen/mapapp/stubs/wmts-layers.txt")

        fun defaultLayers(): List<String> =
            LAYERS_FILE.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
    }
}
