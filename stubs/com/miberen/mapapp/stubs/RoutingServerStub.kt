/*
 * STAND-IN for the app's routing and elevation service (RouteApiClient.BASE_URL,
 * https://routing.mapapp.invalid), an outside server that cannot be reached here. Not the real
 * service: it computes its answers from each request on a plain street grid:
 * - GET /route?points=lat,lon|lat,lon..&type=car|bike|foot&spacing=m&alternatives=n
 *   A route through the points: each leg runs along a meridian and then along a parallel (the
 *   second alternative the other way round), with a point at least every `spacing` metres.
 *   Distance from the great-circle lengths, time from a speed per type (car 50, bike 18, foot
 *   5 km/h), turn instructions from the bearing changes, heights from [height]. The answer:
 *   {"result": route, "alternatives": [route..]} with route = {"GPoly" (encoded polyline, 1e-5),
 *   "heights", "distance" (m), "time" (ms), "type", "instructions": [{"text", "sign" (turn type
 *   code), "distance", "time", "heading", "angle", "interval": [from, to]}]}.
 *   Fewer than two points, an unknown type or a malformed point: 400 {"error": ..}.
 * - GET /elevation?points=lat,lon|.. : {"result": [{"lat", "lon", "height"}..]}
 * - GET /wmsindex : {"wmsindex": [{"server": {..}}..]}, the WMS servers of wms-index.txt (next to
 *   this file: title|gcurl|region|area|crs|bbox|formats|abstract), those of a region only with
 *   &region=..
 * Tests point the app at it with the preference "server.routing.mapapp.invalid" = [baseUrl].
 */
package com.miberen.mapapp.stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URLDecoder
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A local routing and elevation server on 127.0.0.1.
 */
class RoutingServerStub : LoopbackServer() {

    fun start(): RoutingServerStub {
        startServer()
        return this
    }

    private class BadRequest(msg: String) : Exception(msg)

    override fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trimEnd('/')
        val q = query(ex.requestURI.rawQuery)
        val (code, body) = try {
            200 to when (path) {
                "/route" -> route(q)
                "/elevation" -> elevation(q)
                "/wmsindex" -> wmsIndex(q["region"])
                else -> return ex.sendResponseHeaders(404, -1)
            }
        } catch (e: BadRequest) {
            400 to JSONObject().put("error", e.message)
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun query(raw: String?): Map<String, String> =
        raw?.split('&')?.filter { it.isNotEmpty() }?.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        } ?: emptyMap()

    private fun points(q: Map<String, String>): List<DoubleArray> =
        (q["points"] ?: throw BadRequest("no points")).split('|').map { p ->
            val ll = p.split(',').map { it.trim().toDoubleOrNull() }
            if (ll.size != 2 || ll[0] == null || ll[1] == null || abs(ll[0]!!) > 90 || abs(ll[1]!!) > 180) {
                throw BadRequest("bad point '$p'")
            }
            doubleArrayOf(ll[0]!!, ll[1]!!)
        }

    private fun elevation(q: Map<String, String>): JSONObject {
        val result = JSONArray()
        for (p in points(q)) {
            result.put(JSONObject().put("lat", p[0]).put("lon", p[1]).put("height", height(p[0], p[1])))
        }
        return JSONObject().put("result", result)
    }

    private fun route(q: Map<String, String>): JSONObject {
        val via = points(q)
        if (via.size < 2) throw BadRequest("a route needs two points or more")
        val type = q["type"] ?: "car"
        val speed = SPEEDS[type] ?: throw BadRequest("unknown route type '$type'")
        val spacing = (q["spacing"]?.toDoubleOrNull() ?: 10.0).coerceAtLeast(1.0)
        val wanted = (q["alternatives"]?.toIntOrNull() ?: 1).coerceIn(1, 2)

        val routes = ArrayList<List<DoubleArray>>()
        for (latFirst in listOf(true, false)) {
            val path = path(via, latFirst, spacing)
            if (routes.size < wanted && routes.none { same(it, path) }) routes.add(path)
        }
        val json = routes.map { routeJson(it, via, type, speed) }
        return JSONObject().put("result", json[0]).put("alternatives", JSONArray(json.drop(1)))
    }

    private fun same(a: List<DoubleArray>, b: List<DoubleArray>) =
        a.size == b.size && a.indices.all { a[it].contentEquals(b[it]) }

    /**
     * The path through [via]: each leg first along the meridian ([latFirst]) or the parallel of its
     * start, then along the other, with points at most [spacing] metres apart.
     */
    private fun path(via: List<DoubleArray>, latFirst: Boolean, spacing: Double): List<DoubleArray> {
        val path = arrayListOf(via[0])
        for (i in 1 until via.size) {
            val a = via[i - 1]
            val b = via[i]
            val corner = if (latFirst) doubleArrayOf(b[0], a[1]) else doubleArrayOf(a[0], b[1])
            for (end in listOf(corner, b)) {
                val from = path.last()
                val steps = ceil(distance(from, end) / spacing).toInt()
                for (s in 1..steps) {
                    val f = s.toDouble() / steps
                    path.add(if (s == steps) end.copyOf() else doubleArrayOf(from[0] + (end[0] - from[0]) * f, from[1] + (end[1] - from[1]) * f))
                }
            }
        }
        return path
    }

    private fun routeJson(path: List<DoubleArray>, via: List<DoubleArray>, type: String, speed: Double): JSONObject {
        val cumulative = DoubleArray(path.size)
        for (i in 1 until path.size) cumulative[i] = cumulative[i - 1] + distance(path[i - 1], path[i])
        val total = cumulative.last()

        // Instruction points: the start, every bend, every via point and the end.
        val marks = ArrayList<Pair<Int, Int>>() // index to turn type code
        marks.add(0 to DEPART)
        var viaIdx = 1
        for (i in 1 until path.size - 1) {
            val turn = normalize(bearing(path[i], path[i + 1]) - bearing(path[i - 1], path[i]))
            if (viaIdx < via.size - 1 && path[i].contentEquals(via[viaIdx])) {
                marks.add(i to VIA_REACHED)
                viaIdx++
            } else if (abs(turn) >= 15) {
                marks.add(i to turnCode(turn))
            }
        }
        marks.add(path.size - 1 to FINISH)

        val instructions = JSONArray()
        for ((k, mark) in marks.withIndex()) {
            val (idx, code) = mark
            val next = if (k + 1 < marks.size) marks[k + 1].first else idx
            val legDistance = cumulative[next] - cumulative[idx]
            val heading = if (idx + 1 < path.size) bearing(path[idx], path[idx + 1]) else 0.0
            val angle = if (idx in 1 until path.size - 1) normalize(heading - bearing(path[idx - 1], path[idx])) else 0.0
            instructions.put(
                JSONObject()
                    .put("text", text(code, heading))
                    .put("sign", code)
                    .put("distance", legDistance)
                    .put("time", (legDistance / speed * 1000).roundToLong())
                    .put("heading", heading)
                    .put("angle", angle)
                    .put("interval", JSONArray(listOf(idx, next)))
            )
        }
        return JSONObject()
            .put("GPoly", encode(path))
            .put("heights", JSONArray(path.map { height(it[0], it[1]) }))
            .put("distance", total)
            .put("time", (total / speed * 1000).roundToLong())
            .put("type", type)
            .put("instructions", instructions)
    }

    private fun wmsIndex(region: String?): JSONObject {
        val servers = JSONArray()
        val lines = if (WMS_INDEX_FILE.exists()) WMS_INDEX_FILE.readLines() else emptyList()
        for (line in lines) {
            if (line.isBlank() || line.startsWith("#")) continue
            val f = line.split('|')
            if (region != null && !f[2].equals(region, ignoreCase = true)) continue
            val names = listOf("title", "gcurl", "region", "area", "crs", "bbox", "formats", "abstract")
            val server = JSONObject()
            names.forEachIndexed { i, n -> server.put(n, f.getOrElse(i) { "" }) }
            servers.put(JSONObject().put("server", server))
        }
        return JSONObject().put("wmsindex", servers)
    }

    private fun text(code: Int, heading: Double) = when (code) {
        DEPART -> "Head ${COMPASS[((heading + 45) / 90).toInt() % 4]}"
        FINISH -> "Arrive at destination"
        VIA_REACHED -> "Waypoint reached"
        TURN_SLIGHT_LEFT -> "Turn slightly left"
        TURN_LEFT -> "Turn left"
        TURN_SHARP_LEFT -> "Turn sharp left"
        TURN_SLIGHT_RIGHT -> "Turn slightly right"
        TURN_RIGHT -> "Turn right"
        else -> "Turn sharp right"
    }

    /** The turn type code for a change of direction of [turn] degrees (clockwise positive). */
    private fun turnCode(turn: Double): Int {
        val a = abs(turn)
        return if (turn < 0) {
            if (a < 45) TURN_SLIGHT_LEFT else if (a < 135) TURN_LEFT else TURN_SHARP_LEFT
        } else {
            if (a < 45) TURN_SLIGHT_RIGHT else if (a < 135) TURN_RIGHT else TURN_SHARP_RIGHT
        }
    }

    private fun normalize(deg: Double): Double {
        var d = deg % 360
        if (d > 180) d -= 360
        if (d <= -180) d += 360
        return d
    }

    private fun distance(a: DoubleArray, b: DoubleArray): Double {
        val dLat = Math.toRadians(b[0] - a[0])
        val dLon = Math.toRadians(b[1] - a[1])
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(a[0])) * cos(Math.toRadians(b[0])) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * EARTH_RADIUS * asin(sqrt(h))
    }

    private fun bearing(a: DoubleArray, b: DoubleArray): Double {
        val phi1 = Math.toRadians(a[0])
        val phi2 = Math.toRadians(b[0])
        val dLon = Math.toRadians(b[1] - a[1])
        val y = sin(dLon) * cos(phi2)
        val x = cos(phi1) * sin(phi2) - sin(phi1) * cos(phi2) * cos(dLon)
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }

    /** Google's encoded polyline of [path], precision 1e-5. */
    private fun encode(path: List<DoubleArray>): String {
        val sb = StringBuilder()
        var lastLat = 0L
        var lastLon = 0L
        for (p in path) {
            val lat = Math.round(p[0] * 1e5)
            val lon = Math.round(p[1] * 1e5)
            for (delta in longArrayOf(lat - lastLat, lon - lastLon)) {
                var v = if (delta < 0) (delta shl 1).inv() else delta shl 1
                while (v >= 0x20) {
                    sb.append(((0x20 or (v and 0x1f).toInt()) + 63).toChar())
                    v = v shr 5
                }
                sb.append((v + 63).toInt().toChar())
            }
            lastLat = lat
            lastLon = lon
        }
        return sb.toString()
    }

    companion object {
        private const val EARTH_RADIUS = 6371008.8

        /** The WMS index, read from the source tree (tests run in the project directory). */
        val WMS_INDEX_FILE = File("stubs/com/miberen/mapapp/stubs/wms-index.txt")

        /** Travel speed (m/s) per route type. */
        private val SPEEDS = mapOf("car" to 50 / 3.6, "bike" to 18 / 3.6, "foot" to 5 / 3.6)

        private val COMPASS = arrayOf("north", "east", "south", "west")

        // Turn type codes of the app's RouteInstruction.TurnType.
        const val TURN_SLIGHT_LEFT = 2
        const val TURN_LEFT = 3
        const val TURN_SHARP_LEFT = 4
        const val TURN_SLIGHT_RIGHT = 6
        const val TURN_RIGHT = 7
        const val TURN_SHARP_RIGHT = 8
        const val VIA_REACHED = 10
        const val FINISH = 15
        const val DEPART = 16

        /** The terrain height (m) at (lat, lon): rolling hills, the same for the same place. */
        fun height(lat: Double, lon: Double): Double =
            Math.round((500 + 200 * sin(Math.toRadians(lat) * 2000) * cos(Math.toRadians(lon) * 2000)) * 10) / 10.0
    }
}
