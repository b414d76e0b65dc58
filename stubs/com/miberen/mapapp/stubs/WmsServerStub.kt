/*
 * STAND-IN for the WMS service of the Swiss federal geoportal (https://wms.geo.admin.ch), an
 * outside server that cannot be reached here. Not the real service: it answers GetMap requests
 * (WMS 1.1.1 and 1.3.0) for the layer ids in wms-layers.txt (next to this file) with a drawn PNG,
 * GetFeatureInfo with a GeoJSON feature per queried layer at the clicked point, and
 * GetCapabilities with a WMS 1.3.0 document listing those layers.
 * Tests point the app at it with the preference "server.wms.geo.admin.ch" = [baseUrl].
 */
package com.miberen.mapapp.stubs

import com.sun.net.httpserver.HttpExchange
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp

/**
 * A local WMS server on 127.0.0.1: GET /?SERVICE=WMS&REQUEST=GetMap&VERSION=…&LAYERS=…&CRS (1.3.0)
 * or SRS (1.1.1)=EPSG:3857|EPSG:4326&BBOX=…&WIDTH=…&HEIGHT=…&FORMAT=image/png[&TRANSPARENT=TRUE]
 * gives a PNG of WIDTH x HEIGHT in the colour of the layers, transparent inside when asked, with
 * the box's south-west corner written on it. The BBOX of EPSG:4326 is read as lat,lon in 1.3.0
 * and lon,lat in 1.1.1; a bad request gets HTTP 400 with a ServiceExceptionReport.
 * SERVICE=WMS&REQUEST=GetCapabilities gives the WMS 1.3.0 capabilities of [layers].
 * REQUEST=GetFeatureInfo (the GetMap parameters, QUERY_LAYERS, INFO_FORMAT=application/json, the
 * pixel as I/J in 1.3.0 and X/Y in 1.1.1) gives a GeoJSON FeatureCollection: for each queried
 * layer a feature whose properties are the layer and the clicked point's lat/lon, computed from
 * BBOX, WIDTH, HEIGHT and the pixel.
 *
 * @param requestedPort the port, 0 for a free one
 * @param layers the layer ids served, by default those of wms-layers.txt
 */
class WmsServerStub(requestedPort: Int = 0, val layers: List<String> = defaultLayers()) : LoopbackServer(requestedPort) {

    /** Requests answered so far (maps or errors). */
    val requests = AtomicInteger()

    fun start(): WmsServerStub {
        System.setProperty("java.awt.headless", "true")
        startServer()
        return this
    }

    override fun handle(ex: HttpExchange) {
        requests.incrementAndGet()
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            it.substringBefore('=').uppercase() to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val (status, type, body) = try {
            if (q["REQUEST"] == "GetCapabilities") Triple(200, "text/xml", getCapabilities(q, ex))
            else if (q["REQUEST"] == "GetFeatureInfo") Triple(200, "application/json", getFeatureInfo(q))
            else Triple(200, "image/png", getMap(q))
        } catch (e: IllegalArgumentException) {
            Triple(400, "application/vnd.ogc.se_xml", ("<?xml version=\"1.0\"?><ServiceExceptionReport>" +
                    "<ServiceException>${e.message}</ServiceException></ServiceExceptionReport>").toByteArray())
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.write(body)
    }

    /** The capabilities document: the service, GetMap in PNG at this server, a root layer over [layers]. */
    private fun getCapabilities(q: Map<String, String>, ex: HttpExchange): ByteArray {
        require(q["SERVICE"] == "WMS") { "not a WMS request" }
        val href = "http://127.0.0.1:${ex.localAddress.port}/?"
        val sb = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            .append("<WMS_Capabilities version=\"1.3.0\" xmlns=\"http://www.opengis.net/wms\" ")
            .append("xmlns:xlink=\"http://www.w3.org/1999/xlink\">")
            .append("<Service><Name>WMS</Name><Title>WMS stand-in</Title>")
            .append("<Abstract>Local stand-in of ${layers.size} layers</Abstract>")
            .append("<OnlineResource xlink:href=\"$href\"/>")
            .append("<ContactInformation><ContactElectronicMailAddress>wms@127.0.0.1</ContactElectronicMailAddress></ContactInformation>")
            .append("<Fees>none</Fees><AccessConstraints>none</AccessConstraints></Service>")
            .append("<Capability><Request><GetMap><Format>image/png</Format>")
            .append("<DCPType><HTTP><Get><OnlineResource xlink:href=\"$href\"/></Get></HTTP></DCPType>")
            .append("</GetMap></Request>")
            .append("<Layer><Title>WMS stand-in</Title><CRS>EPSG:3857</CRS><CRS>EPSG:4326</CRS>")
            .append("<EX_GeographicBoundingBox><westBoundLongitude>-180</westBoundLongitude>")
            .append("<eastBoundLongitude>180</eastBoundLongitude><southBoundLatitude>-90</southBoundLatitude>")
            .append("<northBoundLatitude>90</northBoundLatitude></EX_GeographicBoundingBox>")
        for (id in layers) {
            sb.append("<Layer queryable=\"0\"><Name>$id</Name><Title>$id</Title>")
                .append("<Abstract>Layer $id</Abstract></Layer>")
        }
        sb.append("</Layer></Capability></WMS_Capabilities>")
        return sb.toString().toByteArray()
    }

    /** The features at the clicked pixel; throws IllegalArgumentException for a bad request. */
    private fun getFeatureInfo(q: Map<String, String>): ByteArray {
        require(q["INFO_FORMAT"] == "application/json") { "InvalidFormat: ${q["INFO_FORMAT"]}" }
        val (w, h, b) = readBox(q)
        val v13 = q["VERSION"] == "1.3.0"
        val i = q[if (v13) "I" else "X"]?.toIntOrNull()?.takeIf { it in 0 until w } ?: throw IllegalArgumentException("InvalidPoint")
        val j = q[if (v13) "J" else "Y"]?.toIntOrNull()?.takeIf { it in 0 until h } ?: throw IllegalArgumentException("InvalidPoint")
        // the pixel's centre in the box (rows count down from the top), then in degrees
        val x = b[0] + (i + 0.5) / w * (b[2] - b[0])
        val y = b[3] - (j + 0.5) / h * (b[3] - b[1])
        val (lat, lon) = toDegrees(q, x, y)
        val names = q["QUERY_LAYERS"].orEmpty().split(',')
        require(names.all { it in layers }) { "LayerNotQueryable: ${q["QUERY_LAYERS"]}" }
        val features = names.joinToString(",") {
            "{\"type\":\"Feature\",\"properties\":{\"layer\":\"$it\"," +
                    "\"lat\":\"%.5f\",\"lon\":\"%.5f\"}}".format(java.util.Locale.ROOT, lat, lon)
        }
        return "{\"type\":\"FeatureCollection\",\"features\":[$features]}".toByteArray()
    }

    /** [x]/[y] of the request's CRS as lat to lon: EPSG:4326 is lat,lon in 1.3.0 and lon,lat in 1.1.1. */
    private fun toDegrees(q: Map<String, String>, x: Double, y: Double): Pair<Double, Double> {
        val crs = q[if (q["VERSION"] == "1.3.0") "CRS" else "SRS"]
        val ll = when {
            crs == "EPSG:3857" -> Math.toDegrees(2 * atan(exp(y / R)) - PI / 2) to Math.toDegrees(x / R)
            q["VERSION"] == "1.3.0" -> x to y
            else -> y to x
        }
        require(ll.first in -90.0..90.0 && ll.second in -180.0..180.0) { "BBOX outside EPSG:4326" }
        return ll
    }

    /** WIDTH, HEIGHT and BBOX of a GetMap or GetFeatureInfo request, checked. */
    private fun readBox(q: Map<String, String>): Triple<Int, Int, List<Double>> {
        require(q["SERVICE"] == "WMS") { "not a WMS request" }
        val version = q["VERSION"]
        require(version == "1.1.1" || version == "1.3.0") { "unsupported version $version" }
        val crs = q[if (version == "1.3.0") "CRS" else "SRS"]
        require(crs == "EPSG:3857" || crs == "EPSG:4326") { "unsupported CRS $crs" }
        val names = q["LAYERS"].orEmpty().split(',')
        require(names.all { it in layers }) { "LayerNotDefined: ${q["LAYERS"]}" }
        val w = q["WIDTH"]?.toIntOrNull()?.takeIf { it in 1..4096 } ?: throw IllegalArgumentException("bad WIDTH")
        val h = q["HEIGHT"]?.toIntOrNull()?.takeIf { it in 1..4096 } ?: throw IllegalArgumentException("bad HEIGHT")
        val b = q["BBOX"].orEmpty().split(',').map { it.toDoubleOrNull() ?: throw IllegalArgumentException("bad BBOX") }
        require(b.size == 4 && b[0] < b[2] && b[1] < b[3]) { "bad BBOX" }
        return Triple(w, h, b)
    }

    /** The PNG of a GetMap request; throws IllegalArgumentException for a bad one. */
    private fun getMap(q: Map<String, String>): ByteArray {
        require(q["REQUEST"] == "GetMap") { "not a WMS GetMap request" }
        require(q["FORMAT"] == "image/png") { "InvalidFormat: ${q["FORMAT"]}" }
        val (w, h, b) = readBox(q)
        // the south-west corner in degrees
        val (lat, lon) = toDegrees(q, b[0], b[1])

        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics()
        val hue = Math.floorMod(q["LAYERS"].hashCode(), 360) / 360f
        if (q["TRANSPARENT"].equals("TRUE", ignoreCase = true)) {
            g.color = Color(Color.HSBtoRGB(hue, 0.8f, 0.8f) and 0xFFFFFF or 0x60000000, true)
        } else {
            g.color = Color.getHSBColor(hue, 0.3f, 1f)
        }
        g.fillRect(0, 0, w, h)
        g.color = Color.getHSBColor(hue, 0.9f, 0.5f)
        g.stroke = BasicStroke(3f)
        g.drawRect(1, 1, w - 3, h - 3)
        try {
            g.font = Font(Font.SANS_SERIF, Font.PLAIN, 14)
            g.drawString("%.3f %.3f".format(lat, lon), 8, h - 10)
        } catch (e: Throwable) {
            // no fonts on this machine: the colour still tells the layers apart
        }
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    companion object {
        private const val R = 6378137.0

        /** The layer list, read from the source tree (tests run in the project directory). */
        val LAYERS_FILE = File("stubs/com/miberen/mapapp/stubs/wms-layers.txt")

        fun defaultLayers(): List<String> =
            LAYERS_FILE.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
    }
}
