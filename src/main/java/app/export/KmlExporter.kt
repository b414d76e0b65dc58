/*
 * Writes one track's points to a KML file in one of two layouts chosen by the constructor's type:
 * a plain LineString of coordinates, or a time-stamped gx:Track tour. The export method checks the
 * items list, extracts the points, picks a writer from the type and returns the same file it was
 * given. Both writers stream tags built by XmlBuilder into a buffered writer and take their style
 * blocks from KmlExtensions. The full tour differs from the plain tour only in its directional
 * icon style and the Placemark id.
 */
package app.export

import android.content.Context
import app.coords.CoordFormat
import app.coords.Iso8601Utils
import app.coords.TrackExtractor
import app.coords.XmlBuilder
import com.miberen.mapapp.model.Track
import com.miberen.mapapp.model.TrackPoint
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

/**
 * The type is read in two places: by export to choose the writer, and again inside writeKmlTour to
 * decide whether the tour is the full variant.
 */
class KmlExporter(private val type: Int) : ExportFormat() {

    companion object {
        /**
         * The values 1, 2 and 4 are compared with equality, never as bit flags, so a combined
         * value such as 6 falls to the else branch and produces plain KML.
         */
        const val TYPE_KML = 1
        const val TYPE_KML_TOUR = 2
        const val TYPE_KML_TOUR_FULL = 4
    }

    /**
     * @param outFile The target file to write the KML to.
     * @throws IllegalArgumentException if no or more than one track is provided, or the track contains no trackpoints.
     */
    override fun export(ctx: Context, outFile: File, items: List<*>, name: String?): File {
        // Rejecting an empty list here keeps the items[0] access below from failing with an index
        // error.
        if (items.isEmpty()) {
            throw IllegalArgumentException("Track must not be null!")
        }

        if (items.size > 1) {
            throw IllegalArgumentException("Only one track is supported!")
        }

        // The cast is unchecked at compile time, so an element that is not a Track fails at this
        // line with a cast exception rather than an IllegalArgumentException.
        @Suppress("UNCHECKED_CAST")
        val track = items[0] as Track
        // The fallback name is used only by the tour layout; the plain layout names its elements
        // after the output file.
        val trackName = track.info?.name ?: "Track"
        val pts = TrackExtractor.extractPoints(track)

        // Covers both a null result from extraction and an empty point list.
        if (pts == null || pts.size < 1)
            throw IllegalArgumentException("Track contains less than 1 trackpoint")

        when (type) {
            TYPE_KML -> writeKml(pts, outFile)
            TYPE_KML_TOUR -> writeKmlTour(trackName, pts, outFile)
            TYPE_KML_TOUR_FULL -> writeKmlTour(trackName, pts, outFile)
            else -> writeKml(pts, outFile)
        }

        return outFile
    }

    private fun writeKml(list: List<TrackPoint>, file: File) {
        // The use block closes the writer even if a write throws, and FileWriter replaces any
        // existing content of the file.
        BufferedWriter(FileWriter(file)).use { bw: BufferedWriter ->
            bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
            bw.write("\n")
            // kml ---------------------------------------------------------------------------------
            bw.write(XmlBuilder.openTagWithAttr("kml", "xmlns", "http://earth.google.com/kml/2.2"))
            // document ----------------------------------------------------------------------------
            bw.write(XmlBuilder.openTagLine("Document"))
            // The Document and the Placemark are both named after the target file's name, escaped
            // for XML.
            bw.write(XmlBuilder.textElement("name", XmlBuilder.escapeXml(file.name)))
            bw.write(KmlExtensions.trackStyle())
            bw.write(KmlExtensions.greenCircleStyle("sh_grn-circle"))
            bw.write(KmlExtensions.redCircleStyle("sh_red-circle"))
            // placemark ---------------------------------------------------------------------------
            bw.write(XmlBuilder.openTagLine("Placemark"))
            bw.write(XmlBuilder.textElement("name", XmlBuilder.escapeXml(file.name)))
            bw.write(XmlBuilder.textElement("styleUrl", "#track"))
            bw.write(XmlBuilder.openTagLine("MultiGeometry"))
            // linestring --------------------------------------------------------------------------
            bw.write(XmlBuilder.openTagLine("LineString"))
            bw.write(XmlBuilder.openTag("coordinates"))
            // Each point becomes a longitude,latitude,altitude tuple followed by a space, so two
            // points give "lon1,lat1,alt1 lon2,lat2,alt2 " with a trailing space.
            for (trp in list) {
                bw.write(CoordFormat.formatCoordinate(trp.longitude))
                bw.write(",")
                bw.write(CoordFormat.formatCoordinate(trp.latitude))
                bw.write(",")
                bw.write(CoordFormat.formatAltitude(trp.altitude))
                bw.write(" ")
            }
            bw.write(XmlBuilder.closeTag("coordinates"))
            bw.write(XmlBuilder.closeTag("LineString"))
            // /linestring -------------------------------------------------------------------------
            bw.write(XmlBuilder.closeTag("MultiGeometry"))
            bw.write(XmlBuilder.closeTag("Placemark"))
            // /placemark --------------------------------------------------------------------------
            bw.write(XmlBuilder.closeTag("Document"))
            // /document ---------------------------------------------------------------------------
            bw.write(XmlBuilder.closeTag("kml"))
            // /kml --------------------------------------------------------------------------------
        }
    }

    private fun writeKmlTour(s: String, list: List<TrackPoint>, file: File) {
        // Set only for TYPE_KML_TOUR_FULL, where it adds the directional icon to the style and the
        // id "tour" to the Placemark.
        val intero = type == TYPE_KML_TOUR_FULL

        BufferedWriter(FileWriter(file)).use { bw: BufferedWriter ->
            bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
            bw.write("\n")
            // kml ---------------------------------------------------------------------------------
            bw.write(XmlBuilder.openTagWithAttrs(
                    "kml",
                    KmlExtensions.namespaceNames,
                    KmlExtensions.namespaceUrls
            ))
            // document ----------------------------------------------------------------------------
            bw.write(XmlBuilder.openTagLine("Document"))

            // Marks the document as open and visible when the file is loaded.
            bw.write(XmlBuilder.textElement("open", "1"))
            bw.write(XmlBuilder.textElement("visibility", "1"))

            // The style id "track" matches the #track styleUrl on the Placemark below.
            bw.write(KmlExtensions.trackStyle("track", 0xCC0000FF.toInt(), 5f, intero))

            // placemark ---------------------------------------------------------------------------
            bw.write(
                    if (intero)
                        XmlBuilder.openTagWithAttr("Placemark", "id", "tour")
                    else
                        XmlBuilder.openTagLine("Placemark")
            )

            bw.write(XmlBuilder.textElement("name", XmlBuilder.escapeXml(s)))
            bw.write(XmlBuilder.textElement("styleUrl", "#track"))
            // gx:multitrack  ----------------------------------------------------------------------
            bw.write(XmlBuilder.openTag("gx:MultiTrack"))
            // Clamping to ground means the altitudes written in each gx:coord do not raise the
            // line off the terrain.
            bw.write(XmlBuilder.textElement("altitudeMode", "clampToGround"))
            bw.write(XmlBuilder.textElement("gx:interpolate", "1"))

            bw.write(XmlBuilder.openTag("gx:Track"))
            for (trp in list) {
                // Every point writes its when element before its gx:coord, so the two lists stay
                // the same length, since gx:Track pairs them by position.
                bw.write(XmlBuilder.textElement("when", Iso8601Utils.format(trp.time)))
                bw.write(
                        XmlBuilder.textElement(
                                "gx:coord",
                                CoordFormat.formatCoordinate(trp.longitude) +
                                        " " +
                                        CoordFormat.formatCoordinate(trp.latitude) +
                                        " " +
                                        CoordFormat.formatAltitude(trp.altitude)
                        )
                )
            }
            bw.write(XmlBuilder.closeTag("gx:Track"))
            // /gx:multitrack ----------------------------------------------------------------------
            bw.write(XmlBuilder.closeTag("gx:MultiTrack"))
            // /placemark --------------------------------------------------------------------------
            bw.write(XmlBuilder.closeTag("Placemark"))
            // Closing tags are written in the reverse order of opening, which keeps the document
            // well formed.
            bw.write(XmlBuilder.closeTag("Document"))
            // /document ---------------------------------------------------------------------------
            bw.write(XmlBuilder.closeTag("kml"))
            // /kml --------------------------------------------------------------------------------
        }
    }
}
