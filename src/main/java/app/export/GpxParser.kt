/*
 * Parses GPX with a SAX handler that keeps the current element's text and the fields of the
 * current point or container, and reports to the TrackListener only when closing tags arrive.
 * startElement clears the text and resets point or container state; endElement stores child values
 * (ele, time, speed, name, desc, type) and reports a waypoint, a track point or a whole track when
 * wpt, trkpt/rtept or trk/rte closes. Namespace prefixes are stripped, so "gpx:wpt" and "wpt" are
 * handled alike. When routesAsTracks is false, container never becomes "rte", so route points are
 * skipped. parseTime is also used by the CSV and KML parsers.
 */
package app.export

import app.coords.Iso8601Utils
import com.miberen.mapapp.model.WayPoint
import java.util.Date
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * Reads GPX 1.0/1.1: waypoints (wpt), tracks (trk, one segment per trkseg) and, when
 * [routesAsTracks] is set, routes (rte) as tracks. A track's desc goes to the listener as `color`
 * and its type (activity) as `description`, as in the app's TrackInfo.
 */
internal class GpxParser(private val routesAsTracks: Boolean = false) : XmlImporter() {

    override fun createHandler(trackListener: TrackListener, importListener: ImportListener?): DefaultHandler =
        Handler(trackListener, routesAsTracks)

    /**
     * createHandler builds a new Handler on each call, so all these fields start from their
     * defaults.
     */
    private class Handler(private val dCol: TrackListener, private val routesAsTracks: Boolean) : DefaultHandler() {
        private val text = StringBuilder()
        private var lat = 0.0
        private var lon = 0.0
        // ele, time and speed stay null unless the current point has them; null is reported as the
        // matching has-flag being false.
        private var ele: Double? = null
        private var time: Date? = null
        private var speed: Double? = null
        private var name: String? = null
        private var desc: String? = null
        private var type: String? = null

        /** "wpt", "trk" or "rte" while inside one, else null. */
        private var container: String? = null
        // Point children such as ele or time count only while this is true, so the same tags
        // elsewhere (e.g. in metadata) are ignored.
        private var inPoint = false
        // The first trkseg continues the track as begun; only later ones call startSegment, so
        // three trkseg give two startSegment calls.
        private var segmentCount = 0

        override fun startElement(uri: String?, localName: String?, qName: String, attributes: Attributes) {
            // Cleared at every start tag so a parent's text before a child does not merge into the
            // child's value.
            text.setLength(0)
            when (local(qName)) {
                "wpt" -> {
                    container = "wpt"
                    startPoint(attributes)
                }
                "trk" -> startContainer("trk")
                "rte" -> if (routesAsTracks) startContainer("rte")
                "trkseg" -> if (container == "trk") {
                    if (segmentCount > 0) dCol.startSegment(null)
                    segmentCount++
                }
                "trkpt" -> if (container == "trk") startPoint(attributes)
                "rtept" -> if (container == "rte") startPoint(attributes)
            }
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            text.append(ch, start, length)
        }

        override fun endElement(uri: String?, localName: String?, qName: String) {
            val value = text.toString().trim()
            when (val tag = local(qName)) {
                "ele" -> if (inPoint) ele = value.toDoubleOrNull()
                "time" -> if (inPoint) time = parseTime(value)
                "speed" -> if (inPoint) speed = value.toDoubleOrNull()
                "name", "desc", "type" -> if (container != null && (container == "wpt" || !inPoint)) {
                    when (tag) {
                        "name" -> name = value
                        "desc" -> desc = value
                        else -> type = value
                    }
                }
                "wpt" -> {
                    // A missing name becomes "" and a missing or unreadable time becomes 0.
                    val wp = WayPoint(name ?: "", lat, lon, time?.time ?: 0L)
                    wp.note = desc
                    ele?.let { wp.setAltitude(it.toFloat()) }
                    dCol.addWayPoint(wp)
                    inPoint = false
                    container = null
                }
                "trkpt", "rtept" -> if (inPoint) {
                    // The listener takes longitude before latitude; the two false/0.0 arguments
                    // are accuracy, which GPX does not carry here.
                    dCol.addPoint(lon, lat, ele != null, ele ?: 0.0, time, speed != null, speed ?: 0.0, false, 0.0)
                    inPoint = false
                }
                "trk", "rte" -> if (container == tag) {
                    dCol.addTrack(name, type, desc, false, false, true, false)
                    container = null
                }
            }
            // Cleared again so trailing text of the parent after this child starts fresh.
            text.setLength(0)
        }

        private fun startContainer(tag: String) {
            container = tag
            name = null
            desc = null
            type = null
            // Reset so the first trkseg of the new track does not call startSegment.
            segmentCount = 0
        }

        private fun startPoint(attributes: Attributes) {
            inPoint = true
            // A missing or unreadable lat or lon becomes 0.0; the point is still reported.
            lat = attributes.getValue("lat")?.toDoubleOrNull() ?: 0.0
            lon = attributes.getValue("lon")?.toDoubleOrNull() ?: 0.0
            ele = null
            time = null
            speed = null
            // Track points keep name and desc, because those hold the container's values until trk
            // or rte closes.
            if (container == "wpt") {
                name = null
                desc = null
            }
        }

        // substringAfter returns the whole name when there is no colon, so unprefixed tags pass
        // through unchanged.
        private fun local(qName: String) = qName.substringAfter(':')
    }

    companion object {
        /** An ISO 8601 time, or null when it can't be read. */
        fun parseTime(value: String): Date? = try {
            Iso8601Utils.parse(value)
        } catch (e: Exception) {
            null
        }
    }
}
