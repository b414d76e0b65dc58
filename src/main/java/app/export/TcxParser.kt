/*
 * Turns TCX SAX events into TrackListener calls. startElement clears the text buffer and resets
 * the track or point state, characters collects text, and endElement uses that text. Each point is
 * sent when its Trackpoint ends, and addTrack is called when the Activity or Course closes, so the
 * listener gets a track's points before the track. Element names are matched with any namespace
 * prefix removed.
 */
package app.export

import java.util.Date
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * Reads Garmin TCX: each Activity or Course becomes a track, each Track in it a segment of its
 * Trackpoints (Time, Position, AltitudeMeters). A Course's Name, or an Activity's Id, names the
 * track; Notes go to the listener as `color` and an Activity's Sport as `description`.
 */
internal class TcxParser : XmlImporter() {

    override fun createHandler(trackListener: TrackListener, importListener: ImportListener?): DefaultHandler =
        Handler(trackListener)

    private class Handler(private val dCol: TrackListener) : DefaultHandler() {
        private val text = StringBuilder()
        private var inTrack = false
        private var segmentCount = 0
        // Only the first Name or Id inside a track is kept; the null check ignores later ones in
        // the same Activity or Course.
        private var name: String? = null
        private var notes: String? = null
        private var sport: String? = null
        private var inPoint = false
        private var lat: Double? = null
        private var lon: Double? = null
        private var ele: Double? = null
        private var time: Date? = null

        override fun startElement(uri: String?, localName: String?, qName: String, attributes: Attributes) {
            text.setLength(0)
            // substringAfter(':') turns "tcx:Track" into "Track"; a name with no colon is returned
            // unchanged.
            when (qName.substringAfter(':')) {
                "Activity", "Course" -> {
                    inTrack = true
                    segmentCount = 0
                    name = null
                    notes = null
                    // Only an Activity carries the Sport attribute, so a Course's sport stays
                    // null.
                    sport = attributes.getValue("Sport")
                }
                "Track" -> if (inTrack) {
                    // The first Track in an Activity continues the current segment, and each later
                    // one opens a new segment. Three Track elements give segmentCount 3 and two
                    // startSegment calls.
                    if (segmentCount > 0) dCol.startSegment(null)
                    segmentCount++
                }
                "Trackpoint" -> {
                    inPoint = true
                    lat = null
                    lon = null
                    ele = null
                    time = null
                }
            }
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            text.append(ch, start, length)
        }

        override fun endElement(uri: String?, localName: String?, qName: String) {
            // Trimming lets indented text such as "\n  45.1 " parse as 45.1.
            val value = text.toString().trim()
            when (qName.substringAfter(':')) {
                "LatitudeDegrees" -> lat = value.toDoubleOrNull()
                "LongitudeDegrees" -> lon = value.toDoubleOrNull()
                "AltitudeMeters" -> if (inPoint) ele = value.toDoubleOrNull()
                "Time" -> if (inPoint) time = GpxParser.parseTime(value)
                "Name", "Id" -> if (inTrack && !inPoint && name == null) name = value
                "Notes" -> if (inTrack && !inPoint) notes = value
                "Trackpoint" -> {
                    val la = lat
                    val lo = lon
                    // A Trackpoint without Position (e.g. a pause) adds no point.
                    if (la != null && lo != null) {
                        // A missing or unparseable AltitudeMeters is sent as 0.0 with the
                        // elevation flag false; speed and accuracy are never given.
                        dCol.addPoint(lo, la, ele != null, ele ?: 0.0, time, false, 0.0, false, 0.0)
                    }
                    inPoint = false
                }
                "Activity", "Course" -> if (inTrack) {
                    // Sport is passed as description and Notes as color, following the
                    // TrackListener mapping; of the flags, only the saved one is set.
                    dCol.addTrack(name, sport, notes, false, false, true, false)
                    inTrack = false
                }
            }
            // Clearing here means a parent's end tag sees only the text after its last child, not
            // the child's value.
            text.setLength(0)
        }
    }
}
