/*
 * Writes GPX by streaming text into a buffered writer on the file, built from XmlBuilder fragments
 * inside one gpx root: all waypoints first, then routes, then tracks. Coordinates and altitudes
 * are formatted by CoordFormat and times in ISO 8601 by Iso8601Utils. use closes the writer even
 * when a write throws, but the file may then be left partly written. The element layout matches
 * what GpxParser reads back, including one trkseg per segment.
 */
package app.export

import android.content.Context
import app.coords.CoordFormat
import app.coords.Iso8601Utils
import app.coords.XmlBuilder
import com.miberen.mapapp.model.Track
import com.miberen.mapapp.model.WayPoint
import formats.FormatWriter
import geo.AltitudePoint
import geo.Route
import java.io.File

/**
 * Writes GPX 1.1: waypoints as wpt, routes as rte (a point's "label" as its name), tracks as trk
 * with one trkseg per segment. A track's TrackInfo.color (its description text) is written as
 * desc and TrackInfo.description (its activity) as type, as [GpxParser] reads them.
 *
 * @param creator The creator attribute.
 */
class GpxWriter(private val creator: String) : FormatWriter {

    override fun write(ctx: Context, file: File, routes: List<Route>, tracks: List<Track>, wayPoints: List<WayPoint>) {
        val x = XmlBuilder
        file.bufferedWriter().use { w ->
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            // The creator is escaped because it goes into an attribute value; the namespace marks
            // the file as GPX 1.1.
            w.write(x.openTagWithAttrs("gpx", arrayOf("version", "creator", "xmlns"), arrayOf("1.1", x.escapeXml(creator), "http://www.topografix.com/GPX/1/1")))
            for (wp in wayPoints) {
                w.write(pointTag("wpt", wp))
                if (wp.hasAltitude) w.write(x.textElement("ele", CoordFormat.formatAltitude(wp.altitude)))
                // A time of 0 means none, so no time element is written.
                if (wp.time != 0L) w.write(x.textElement("time", Iso8601Utils.format(wp.time)))
                w.write(x.textElement("name", x.escapeXml(wp.name)))
                w.write(x.textElement("desc", x.escapeXml(wp.note)))
                w.write(x.closeTag("wpt"))
            }
            for (r in routes) {
                w.write(x.openTagLine("rte"))
                w.write(x.textElement("name", x.escapeXml(r.info.name)))
                w.write(x.textElement("desc", x.escapeXml(r.info.description)))
                for (p in r.points) {
                    w.write(pointTag("rtept", p))
                    if (p.hasAltitude) w.write(x.textElement("ele", CoordFormat.formatAltitude(p.altitude)))
                    // A route point's name comes from its "label" data rather than from a field of
                    // the point.
                    w.write(x.textElement("name", x.escapeXml(p.getData("label") as String?)))
                    w.write(x.closeTag("rtept"))
                }
                w.write(x.closeTag("rte"))
            }
            for (t in tracks) {
                w.write(x.openTagLine("trk"))
                // A track without info gets no name, desc or type elements.
                t.info?.let { info ->
                    w.write(x.textElement("name", x.escapeXml(info.name)))
                    w.write(x.textElement("desc", x.escapeXml(info.color)))
                    w.write(x.textElement("type", x.escapeXml(info.description)))
                }
                for (s in t.segments) {
                    w.write(x.openTagLine("trkseg"))
                    // A segment whose points are null still gets an empty trkseg, so the number of
                    // trkseg elements always equals the number of segments.
                    s.points?.forEach { p ->
                        w.write(pointTag("trkpt", p))
                        if (p.hasAltitude) w.write(x.textElement("ele", CoordFormat.formatAltitude(p.altitude)))
                        if (p.time != 0L) w.write(x.textElement("time", Iso8601Utils.format(p.time)))
                        w.write(x.closeTag("trkpt"))
                    }
                    w.write(x.closeTag("trkseg"))
                }
                w.write(x.closeTag("trk"))
            }
            w.write(x.closeTag("gpx"))
        }
    }

    /**
     * lat and lon are attributes here, latitude first, unlike the longitude-first order used in
     * KML.
     */
    private fun pointTag(tag: String, p: AltitudePoint) = XmlBuilder.openTagWithAttrs(
        tag, arrayOf("lat", "lon"),
        arrayOf(CoordFormat.formatCoordinate(p.latitude), CoordFormat.formatCoordinate(p.longitude))
    )
}
