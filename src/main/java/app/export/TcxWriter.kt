/*
 * Writes TCX XML text directly to the file using XmlBuilder snippets. write emits the root and
 * Courses wrapper, then one Course per route followed by one Course per track, and writeTrack
 * emits a Track with its Trackpoints. Each Course is written as Name, its Tracks, then Notes.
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
 * Writes Garmin TCX: each route and each track as a Course (its name as Name, a track's
 * TrackInfo.color as Notes), one Track per segment. TCX holds no waypoints.
 */
class TcxWriter : FormatWriter {

    override fun write(ctx: Context, file: File, routes: List<Route>, tracks: List<Track>, wayPoints: List<WayPoint>) {
        val x = XmlBuilder
        // use closes the writer even when a write throws.
        file.bufferedWriter().use { w ->
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            // The TCX v2 namespace is the default namespace, so element names have no prefix.
            w.write(x.openTagWithAttr("TrainingCenterDatabase", "xmlns", "http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2"))
            w.write(x.openTagLine("Courses"))
            for (r in routes) {
                w.write(x.openTagLine("Course"))
                w.write(x.textElement("Name", x.escapeXml(r.info.name)))
                // A route has a single point list, so it always gets exactly one Track.
                writeTrack(w, r.points)
                // A route's Notes come from its description, while a track's come from its color.
                w.write(x.textElement("Notes", x.escapeXml(r.info.description)))
                w.write(x.closeTag("Course"))
            }
            for (t in tracks) {
                w.write(x.openTagLine("Course"))
                w.write(x.textElement("Name", x.escapeXml(t.info?.name)))
                // Segments with null points are skipped; a track with no point lists gets a Course
                // with only Name and Notes.
                t.segments.forEach { s -> s.points?.let { writeTrack(w, it) } }
                w.write(x.textElement("Notes", x.escapeXml(t.info?.color)))
                w.write(x.closeTag("Course"))
            }
            w.write(x.closeTag("Courses"))
            w.write(x.closeTag("TrainingCenterDatabase"))
        }
    }

    private fun writeTrack(w: Writer, points: List<AltitudePoint>) {
        val x = XmlBuilder
        w.write(x.openTagLine("Track"))
        for (p in points) {
            w.write(x.openTagLine("Trackpoint"))
            // Without hasTime the Time element is left out, and TcxParser then reads the point's
            // time as null.
            if (p.hasTime) w.write(x.textElement("Time", Iso8601Utils.format(p.time)))
            w.write(x.openTagLine("Position"))
            // Position is always written, so TcxParser reads every written Trackpoint back as a
            // point.
            w.write(x.textElement("LatitudeDegrees", CoordFormat.formatCoordinate(p.latitude)))
            w.write(x.textElement("LongitudeDegrees", CoordFormat.formatCoordinate(p.longitude)))
            w.write(x.closeTag("Position"))
            // When AltitudeMeters is left out, TcxParser reads the point back with its elevation
            // flag false.
            if (p.hasAltitude) w.write(x.textElement("AltitudeMeters", CoordFormat.formatAltitude(p.altitude)))
            w.write(x.closeTag("Trackpoint"))
        }
        w.write(x.closeTag("Track"))
    }
}
