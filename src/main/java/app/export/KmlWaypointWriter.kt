/*
 * Writes waypoints to a KML file, one Placemark each, and returns the same file. Each Placemark
 * holds the name, a description, extra fields added by KmlExtensions, an ISO 8601 timestamp and a
 * Point. The export method writes the document wrapper and calls writePlacemark for every item in
 * list order.
 */
package app.export

import android.content.Context
import app.coords.CoordFormat
import app.coords.Iso8601Utils
import app.coords.XmlBuilder
import com.miberen.mapapp.model.WayPoint
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException

class KmlWaypointWriter(private val context: Context) : ExportFormat() {
    override fun export(ctx: Context, outFile: File, items: List<*>, title: String?): File {
        BufferedWriter(FileWriter(outFile)).use { bw ->
            bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")

            bw.write(XmlBuilder.instance.openTagWithAttr("kml", "xmlns", "http://earth.google.com/kml/2.2"))
            //write document
            bw.write(XmlBuilder.instance.openTagLine("Document"))

            //waypoints
            for (wp in items) {
                // Every item must be a WayPoint, because the cast throws for any other type.
                writePlacemark(bw, wp as WayPoint)
            }

            bw.append(XmlBuilder.instance.closeTag("Document"))
            bw.append(XmlBuilder.instance.closeTag("kml"))
        }

        return outFile
    }

    @Throws(IOException::class)
    private fun writePlacemark(bw: BufferedWriter, wp: WayPoint) {
        val locationData = wp.location
        bw.write(XmlBuilder.instance.openTagLine("Placemark"))
        bw.write(XmlBuilder.instance.textElement("name", XmlBuilder.instance.escapeXml(wp.name)))

        // For a waypoint with an attached photo file, the description starts with a CDATA image
        // tag that points to "files/" plus the file's name. Only the name is used, so the KML
        // expects the photo to sit in a files folder next to it. The escaped note follows the
        // image tag.
        if (wp.hasData("wp_photo_file")) {
            bw.write(XmlBuilder.instance.openTag("description"))
            val f = wp.getData("wp_photo_file") as File
            bw.write("<![CDATA[" + "<img style=\"max-width:500px;\" src=\"files/" + f.name + "\">]]>\n")
            bw.write(XmlBuilder.instance.escapeXml(wp.note))
            bw.write(XmlBuilder.instance.closeTag("description"))
        } else {
            bw.write(XmlBuilder.instance.textElement("description", XmlBuilder.instance.escapeXml(wp.note)))
        }

        KmlExtensions.writeWayPoint(context, bw, wp)

        bw.write(XmlBuilder.instance.openTagLine("TimeStamp"))
        bw.write(XmlBuilder.instance.textElement("when", XmlBuilder.instance.escapeXml(Iso8601Utils.format(locationData.time))))
        bw.write(XmlBuilder.instance.closeTag("TimeStamp"))

        bw.write(XmlBuilder.instance.openTagLine("Point"))
        val fmt = CoordFormat
        // A KML Point takes longitude, latitude and altitude separated by commas, in that order,
        // e.g. "8.5,47.3,410".
        bw.write(XmlBuilder.instance.textElement(
                "coordinates",
                fmt.formatCoordinate(locationData.longitude) + "," + fmt.formatCoordinate(locationData.latitude) + "," +
                        fmt.formatAltitude(locationData.altitude)))
        bw.write(XmlBuilder.instance.closeTag("Point"))
        bw.write(XmlBuilder.instance.closeTag("Placemark"))
    }
}
