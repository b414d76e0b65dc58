/*
 * Streams one KML document into the file through a buffered writer built from XmlBuilder
 * fragments: routes first, then tracks, then waypoints, all inside one Document. Routes and tracks
 * refer to the "#track" style that KmlExtensions.trackStyle writes at the top. Every coordinate
 * tuple comes from tuple, longitude first as KML expects. use closes the writer even when a write
 * throws.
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
import java.io.Writer

/**
 * Writes one KML document: a Placemark with a LineString per route (its ExtendedData from
 * [KmlExtensions.writeRouteInfo]), a Placemark with a LineString per track segment, and a Point
 * Placemark per waypoint.
 */
class KmlWriter : FormatWriter {

    override fun write(ctx: Context, file: File, routes: List<Route>, tracks: List<Track>, wayPoints: List<WayPoint>) {
        val x = XmlBuilder
        file.bufferedWriter().use { w ->
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            w.write(x.openTagWithAttr("kml", "xmlns", "http://earth.google.com/kml/2.2"))
            w.write(x.openTagLine("Document"))
            // Written before any Placemark that refers to it as "#track".
            w.write(KmlExtensions.trackStyle())
            for (r in routes) {
                w.write(x.openTagLine("Placemark"))
                w.write(x.textElement("name", x.escapeXml(r.info.name)))
                w.write(x.textElement("description", x.escapeXml(r.info.description)))
                // The route's ExtendedData goes straight into the same writer, between description
                // and styleUrl.
                KmlExtensions.writeRouteInfo(ctx, w, r.info)
                w.write(x.textElement("styleUrl", "#track"))
                writeLine(w, r.points)
                w.write(x.closeTag("Placemark"))
            }
            for (t in tracks) {
                w.write(x.openTagLine("Placemark"))
                // A track without info gets no name or description; its color text goes into
                // description, which KmlParser reads back as color.
                t.info?.let { info ->
                    w.write(x.textElement("name", x.escapeXml(info.name)))
                    w.write(x.textElement("description", x.escapeXml(info.color)))
                }
                w.write(x.textElement("styleUrl", "#track"))
                // MultiGeometry keeps all segments in one Placemark, so KmlParser rebuilds them as
                // segments of a single track.
                w.write(x.openTagLine("MultiGeometry"))
                // Segments whose points are null write no LineString.
                t.segments.forEach { s -> s.points?.let { writeLine(w, it) } }
                w.write(x.closeTag("MultiGeometry"))
                w.write(x.closeTag("Placemark"))
            }
            for (wp in wayPoints) {
                w.write(x.openTagLine("Placemark"))
                w.write(x.textElement("name", x.escapeXml(wp.name)))
                w.write(x.textElement("description", x.escapeXml(wp.note)))
                // A time of 0 means none, so no TimeStamp is written; KmlParser reads the when
                // back as the waypoint's time.
                if (wp.time != 0L) {
                    w.write(x.openTagLine("TimeStamp"))
                    w.write(x.textElement("when", Iso8601Utils.format(wp.time)))
                    w.write(x.closeTag("TimeStamp"))
                }
                w.write(x.openTagLine("Point"))
                w.write(x.textElement("coordinates", tuple(wp)))
                w.write(x.closeTag("Point"))
                w.write(x.closeTag("Placemark"))
            }
            w.write(x.closeTag("Document"))
            w.write(x.closeTag("kml"))
        }
    }

    private fun writeLine(w: Writer, points: List<AltitudePoint>) {
        w.write(XmlBuilder.openTagLine("LineString"))
        // Tuples are joined by single spaces, matching the whitespace split in KmlParser.
        w.write(XmlBuilder.textElement("coordinates", points.joinToString(" ") { tuple(it) }))
        w.write(XmlBuilder.closeTag("LineString"))
    }

    /** "lon,lat" or "lon,lat,alt". */
    private fun tuple(p: AltitudePoint): String {
        val s = CoordFormat.formatCoordinate(p.longitude) + "," + CoordFormat.formatCoordinate(p.latitude)
        // Without an altitude the tuple has only two parts, e.g. "8.5,47.3".
        return if (p.hasAltitude) s + "," + CoordFormat.formatAltitude(p.altitude) else s
    }
}
