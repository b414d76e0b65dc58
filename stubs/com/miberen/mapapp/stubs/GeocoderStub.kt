/*
 * STAND-IN for the geocoders Photon (https://photon.komoot.io) and Nominatim
 * (https://nominatim.openstreetmap.org), outside servers that cannot be reached here. Not the real
 * services: one server answers the requests the app sends to both, from the places of
 * gazetteer.txt (next to this file), by name (or type) match and by nearest place:
 * - Photon: GET /api/?q=..&limit=..[&lat=..&lon=..] and GET /reverse?lon=..&lat=.. (GeoJSON)
 * - Nominatim: GET /search?q=..&format=json and GET /reverse?format=json&lat=..&lon=.. (JSON)
 * Tests point the app at it with the preferences "server.photon.komoot.io" and
 * "server.nominatim.openstreetmap.org" = [baseUrl].
 */
package com.miberen.mapapp.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URLDecoder
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A local geocoding server on 127.0.0.1 for Photon and Nominatim requests.
 *
 * @param places the places it knows, by default those of gazetteer.txt
 */
class GeocoderStub(val places: List<Place> = defaultPlaces()) : LoopbackServer() {

    /** One place of the gazetteer; [street], [housenumber] may be empty. */
    class Place(
        val name: String, val osmClass: String, val type: String, val lat: Double, val lon: Double,
        val street: String, val housenumber: String, val city: String, val country: String
    )

    fun start(): GeocoderStub {
        startServer()
        return this
    }

    override fun handle(ex: HttpExchange) {
        val q = query(ex.requestURI.rawQuery)
        val json = q["format"] == "json"
        val body = when (ex.requestURI.path.trimEnd('/')) {
            "/api" -> q["q"]?.let { photon(search(it, q["lat"], q["lon"]).take(limit(q))) }
            "/search" -> q["q"]?.takeIf { json }?.let { nominatimSearch(search(it, null, null).take(limit(q))) }
            "/reverse" -> nearest(q["lat"], q["lon"])?.let { if (json) nominatimReverse(it) else photon(listOf(it)) }
            else -> null
        }
        if (body == null) {
            ex.sendResponseHeaders(400, -1)
            return
        }
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun limit(q: Map<String, String>) = q["limit"]?.toIntOrNull() ?: 10

    /**
     * The places whose name contains [term] or whose type or class is [term] (ignoring case):
     * nearest first when a bias position is given, else exact names, then names starting with
     * the term, then the others.
     */
    private fun search(term: String, lat: String?, lon: String?): List<Place> {
        val t = term.trim().lowercase(Locale.ROOT)
        if (t.isEmpty()) return emptyList()
        val found = places.filter {
            val n = it.name.lowercase(Locale.ROOT)
            n.contains(t) || it.type.equals(t, true) || it.osmClass.equals(t, true)
        }
        val bLat = lat?.toDoubleOrNull()
        val bLon = lon?.toDoubleOrNull()
        if (bLat != null && bLon != null) return found.sortedBy { distance(bLat, bLon, it) }
        return found.sortedBy {
            val n = it.name.lowercase(Locale.ROOT)
            if (n == t) 0 else if (n.startsWith(t)) 1 else 2
        }
    }

    /** The place nearest to ([lat], [lon]), null without a position. */
    private fun nearest(lat: String?, lon: String?): Place? {
        val la = lat?.toDoubleOrNull() ?: return null
        val lo = lon?.toDoubleOrNull() ?: return null
        return places.minByOrNull { distance(la, lo, it) }
    }

    private fun photon(list: List<Place>) = list.joinToString(",", "{\"type\":\"FeatureCollection\",\"features\":[", "]}") { p ->
        val props = linkedMapOf(
            "name" to p.name, "street" to p.street, "housenumber" to p.housenumber, "city" to p.city,
            "country" to p.country, "osm_key" to p.osmClass, "osm_value" to p.type, "type" to p.type
        ).filterValues { it.isNotEmpty() }
        "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[${p.lon},${p.lat}]}," +
                "\"properties\":${obj(props)}}"
    }

    private fun nominatimSearch(list: List<Place>) = list.joinToString(",", "[", "]") { p ->
        obj(linkedMapOf("display_name" to displayName(p), "lat" to "${p.lat}", "lon" to "${p.lon}", "class" to p.osmClass, "type" to p.type))
    }

    private fun nominatimReverse(p: Place): String {
        val address = linkedMapOf("road" to p.street, "house_number" to p.housenumber, "city" to p.city, "country" to p.country)
            .filterValues { it.isNotEmpty() }
        val head = obj(linkedMapOf("display_name" to displayName(p), "lat" to "${p.lat}", "lon" to "${p.lon}"))
        return head.dropLast(1) + ",\"address\":" + obj(address) + "}"
    }

    /** "name, street housenumber, city, country", without empty or repeated parts. */
    private fun displayName(p: Place): String =
        listOf(p.name, "${p.street} ${p.housenumber}".trim(), p.city, p.country).filter { it.isNotEmpty() }
            .fold(listOf<String>()) { acc, s -> if (acc.lastOrNull() == s) acc else acc + s }.joinToString(", ")

    private fun obj(m: Map<String, String>) = m.entries.joinToString(",", "{", "}") { "${str(it.key)}:${str(it.value)}" }

    private fun str(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    companion object {
        /** The gazetteer, read from the source tree (tests run in the project directory). */
        val GAZETTEER_FILE = File("stubs/com/miberen/mapapp/stubs/gazetteer.txt")

        fun defaultPlaces(): List<Place> = GAZETTEER_FILE.readLines(Charsets.UTF_8)
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .map { l ->
                val f = l.split(';').map { it.trim() }
                Place(f[0], f[1], f[2], f[3].toDouble(), f[4].toDouble(), f[5], f[6], f[7], f[8])
            }

        private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

        /** Great-circle distance in metres. */
        private fun distance(lat: Double, lon: Double, p: Place): Double {
            val dLat = Math.toRadians(p.lat - lat)
            val dLon = Math.toRadians(p.lon - lon)
            val a = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat)) * cos(Math.toRadians(p.lat)) * sin(dLon / 2) * sin(dLon / 2)
            return 2 * 6371008.8 * asin(sqrt(a))
        }
    }
}
