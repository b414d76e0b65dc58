/*
 * Parses KML with a SAX handler that collects one Placemark at a time and reports it when the
 * Placemark closes. coordinates text and gx:Track elements fill a single point or a list of lines;
 * endPlacemark then turns a lone point into a waypoint, or each line into a segment of one track.
 * A gx:Track gathers its when values first and pairs the n-th gx:coord with the n-th when, then
 * sets accuracy and speed from gx:value entries by position. Tag names are matched as written,
 * prefix included. A name that is a child of a second-level element (e.g. kml > Document > name)
 * is passed to setName.
 */
package app.export

import com.miberen.mapapp.model.WayPoint
import java.util.Date
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * Reads KML: a Placemark with a Point becomes a waypoint; one with LineStrings or gx:Tracks becomes
 * a track, one segment per line (gx:Track points carry when, and the accuracy/speed arrays).
 * A track's description goes to the listener as `color` and its ExtendedData "Activity" as
 * `description`, as in the app's TrackInfo.
 */
internal class KmlParser : XmlImporter() {

    override fun createHandler(trackListener: TrackListener, importListener: ImportListener?): DefaultHandler =
        Handler(trackListener)

    /**
     * accuracy and speed stay null unless an array value sets them, and null is reported as the
     * has-flag being false.
     */
    private class Point(val c: Coordinates, var time: Date? = null, var accuracy: Double? = null, var speed: Double? = null)

    private class Handler(private val dCol: TrackListener) : DefaultHandler() {
        private val text = StringBuilder()
        // Open-element count; after the decrement in endElement, a value of 2 means the closing
        // element sat at the third level.
        private var depth = 0
        private var inPlacemark = false
        private var name: String? = null
        private var description: String? = null
        private var activity: String? = null
        private var dataName: String? = null
        private var stamp: Date? = null
        private var point: Coordinates? = null
        // Each inner list becomes one segment of the Placemark's track.
        private val lines = ArrayList<ArrayList<Point>>()

        /** The gx:Track being read: its when values, then its coordinates and arrays. */
        private var trackWhens: ArrayList<Date?>? = null
        // Non-null only inside a gx:Track within a Placemark; gx:coord and gx:value use this to
        // know they belong to a track.
        private var trackPoints: ArrayList<Point>? = null
        private var arrayName: String? = null
        // Position of the point that takes the next gx:value; reset at each SimpleArrayData, so
        // the accuracy and speed arrays each start at the first point.
        private var arrayIndex = 0

        override fun startElement(uri: String?, localName: String?, qName: String, attributes: Attributes) {
            text.setLength(0)
            depth++
            when (qName) {
                "Placemark" -> {
                    // Reset here so values of the previous Placemark do not carry over.
                    inPlacemark = true
                    name = null
                    description = null
                    activity = null
                    stamp = null
                    point = null
                    lines.clear()
                }
                "Data" -> dataName = attributes.getValue("name")
                "gx:Track" -> if (inPlacemark) {
                    trackWhens = ArrayList()
                    trackPoints = ArrayList()
                }
                "gx:SimpleArrayData" -> {
                    arrayName = attributes.getValue("name")
                    arrayIndex = 0
                }
            }
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            text.append(ch, start, length)
        }

        override fun endElement(uri: String?, localName: String?, qName: String) {
            val value = text.toString().trim()
            depth--
            when (qName) {
                "name" -> if (inPlacemark) name = value else if (depth == 2) dCol.setName(value)
                "description" -> if (inPlacemark) description = value
                "value" -> if (inPlacemark && dataName == "Activity") activity = value
                "when" -> {
                    // t is null for an unreadable time.
                    val t = GpxParser.parseTime(value)
                    // Inside a gx:Track the when is queued for the coord at the same position;
                    // otherwise it is the Placemark's TimeStamp.
                    trackWhens?.add(t) ?: run { stamp = t }
                }
                "coordinates" -> if (inPlacemark) readCoordinates(value)
                "gx:coord" -> trackPoints?.let { pts ->
                    KmlExtensions.parseSpaceSeparated(value)?.let { c ->
                        pts.add(Point(c, trackWhens?.getOrNull(pts.size)))
                    }
                }
                "gx:value" -> trackPoints?.getOrNull(arrayIndex++)?.let { p ->
                    when (arrayName) {
                        "accuracy" -> p.accuracy = value.toDoubleOrNull()
                        "speed" -> p.speed = value.toDoubleOrNull()
                    }
                }
                "gx:Track" -> {
                    // A gx:Track without any readable coord adds no line.
                    trackPoints?.let { if (it.isNotEmpty()) lines.add(it) }
                    trackPoints = null
                    trackWhens = null
                }
                "Placemark" -> {
                    // Called while inPlacemark is still true.
                    endPlacemark()
                    inPlacemark = false
                }
            }
            text.setLength(0)
        }

        /** A Point holds one tuple; a LineString (or LinearRing) a line of them. */
        private fun readCoordinates(value: String) {
            // Tuples are split at any whitespace, and tuples that cannot be parsed are dropped;
            // e.g. "1,2 3,4,5" gives two coordinates.
            val tuples = value.split(Regex("\\s+")).mapNotNull { KmlExtensions.parseCommaSeparated(it) }
            // A single tuple counts as the Placemark's point only while nothing else has been read
            // for it.
            if (tuples.size == 1 && lines.isEmpty() && point == null) {
                point = tuples[0]
            } else if (tuples.isNotEmpty()) {
                // A point read earlier becomes its own one-point line ahead of the new line, so
                // e.g. a MultiGeometry with a Point and a LineString gives a track of two
                // segments.
                point?.let { lines.add(arrayListOf(Point(it))) }
                point = null
                lines.add(ArrayList(tuples.map { Point(it) }))
            }
        }

        private fun endPlacemark() {
            val p = point
            if (lines.isEmpty()) {
                // A Placemark with neither a point nor lines reports nothing.
                if (p == null) return
                // A missing name becomes "" and a missing TimeStamp becomes 0.
                val wp = WayPoint(name ?: "", p.latitude, p.longitude, stamp?.time ?: 0L)
                wp.note = description
                // NaN altitude means the tuple had none, so no altitude is set.
                if (!p.altitude.isNaN()) wp.setAltitude(p.altitude.toFloat())
                dCol.addWayPoint(wp)
                return
            }
            lines.forEachIndexed { i, line ->
                if (i > 0) dCol.startSegment(null)
                for (pt in line) {
                    val c = pt.c
                    // NaN altitude is reported as 0.0 with the has-altitude flag false.
                    dCol.addPoint(
                        c.longitude, c.latitude, !c.altitude.isNaN(), if (c.altitude.isNaN()) 0.0 else c.altitude,
                        pt.time, pt.speed != null, pt.speed ?: 0.0, pt.accuracy != null, pt.accuracy ?: 0.0
                    )
                }
            }
            dCol.addTrack(name, activity, description, false, false, true, false)
        }
    }
}
