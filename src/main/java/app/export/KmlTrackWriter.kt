/*
 * Writes a list of tracks to a KML file that uses the gx extension elements, then returns the same
 * file. A fixed header of styles and a "schema" schema comes first, followed by one Placemark per
 * track holding a gx:MultiTrack with a single gx:Track. For each track, the points from
 * TrackExtractor are walked four times: timestamps, then coordinates, then accuracy values, then
 * speed values. Each pass writes one entry per point in the same order, so entry n of every list
 * describes the same point. All tags and escaping come from XmlBuilder, and per-track summary
 * details come from KmlExtensions.
 */
package app.export

import android.content.Context
import app.coords.CoordFormat
import app.coords.Iso8601Utils
import app.coords.TrackExtractor
import app.coords.XmlBuilder
import com.miberen.mapapp.model.Track
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class KmlTrackWriter : ExportFormat() {
    /**
     * Both formats use Locale.US symbols so the decimal separator is always a dot, whatever the
     * device locale; "#.#" turns 3.46 into "3.5" and 2.0 into "2".
     */
    private val oneDecimalFormat = DecimalFormat("#.#", DecimalFormatSymbols(Locale.US))
    private val twoDecimalFormat = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US))

    override fun export(ctx: Context, outFile: File, tracks: List<*>, title: String?): File {
        // use() closes the writer whether the block finishes or throws, so the file handle is
        // released on a failed export too.
        BufferedWriter(FileWriter(outFile)).use { bw ->
            bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
            bw.write("\n")
            bw.write(XmlBuilder.instance.openTagWithAttrs("kml", KmlExtensions.namespaceNames, KmlExtensions.namespaceUrls))

            //write document
            bw.write(XmlBuilder.instance.openTagLine("Document"))
            bw.write(XmlBuilder.instance.textElement("open", "1"))
            bw.write(XmlBuilder.instance.textElement("visibility", "1"))

            bw.write(KmlExtensions.trackStyle())
            bw.write(KmlExtensions.greenCircleStyle("sh_grn-circle"))
            bw.write(KmlExtensions.redCircleStyle("sh_red-circle"))

            // The schema id "schema" is what the SchemaData element of each track points to
            // through "#schema", so the two names must stay in step.
            bw.write(XmlBuilder.instance.openTagWithAttr("Schema", "id", "schema"))
            bw.write(KmlExtensions.simpleArrayField("accuracy", "float", "Accuracy"))
            bw.write(KmlExtensions.simpleArrayField("speed", "float", "Speed"))
            bw.write(XmlBuilder.instance.closeTag("Schema"))

            val it = tracks.iterator()
            while (it.hasNext()) {
                // Every element must be a Track, because the cast throws for any other type.
                val t = it.next() as Track
                val ti = t.info

                //write track
                bw.write(XmlBuilder.instance.openTagLine("Placemark"))

                // When a track has no info, the name, description and summary are left out, but
                // the Placemark is still written with its style and data.
                if (ti != null) {
                    if (!ti.name.isBlank()) {
                        bw.write(XmlBuilder.instance.textElement("name", XmlBuilder.instance.escapeXml(ti.name)))
                    }

                    if (!ti.color.isBlank()) {
                        bw.write(XmlBuilder.instance.textElement("description", XmlBuilder.instance.escapeXml(ti.color)))
                    }

                    // The value passed on is the time between the last and first extracted points,
                    // for example 61000 - 1000 = 60000 ms; it is 0 when the extractor returns
                    // null.
                    KmlExtensions.writeTrackInfo(ctx, bw, ti, TrackExtractor.extractPoints(t)?.let { it.last().time - it.first().time } ?: 0L)
                }
                bw.write(XmlBuilder.instance.textElement("styleUrl", "#track"))

                bw.write(XmlBuilder.instance.openTag("gx:MultiTrack"))
                bw.write(XmlBuilder.instance.textElement("altitudeMode", "clampToGround"))
                bw.write(XmlBuilder.instance.textElement("gx:interpolate", "1"))
                bw.write(XmlBuilder.instance.openTag("gx:Track"))

                //begin track data
                bw.write(XmlBuilder.instance.textElement("altitudeMode", "clampToGround"))

                val ptList = TrackExtractor.extractPoints(t)
                if (ptList != null) {
                    var ptIt = ptList!!.iterator()
                    // A gx:Track lists all of its when values before all of its gx:coord values,
                    // so these loops cannot be merged into one pass over the points.
                    while (ptIt.hasNext()) {
                        val tp = ptIt.next()
                        bw.write(XmlBuilder.instance.textElement("when", Iso8601Utils.format(tp.time)))
                    }

                    val fmt = CoordFormat
                    ptIt = ptList!!.iterator()
                    while (ptIt.hasNext()) {
                        val tp = ptIt.next()
                        // gx:coord holds longitude, latitude and altitude separated by spaces,
                        // with longitude first, e.g. "8.5 47.3 410".
                        val coordBuff = StringBuilder(fmt.formatCoordinate(tp.longitude))
                        coordBuff.append(" ")
                        coordBuff.append(fmt.formatCoordinate(tp.latitude))
                        coordBuff.append(" ")
                        coordBuff.append(fmt.formatAltitude(tp.altitude.toDouble()))
                        bw.write(XmlBuilder.instance.textElement("gx:coord", coordBuff.toString()))
                    }

                    bw.write(XmlBuilder.instance.openTag("ExtendedData"))
                    bw.write(XmlBuilder.instance.openTagWithAttr("SchemaData", "schemaUrl", "#schema"))

                    // The accuracy array has one value per point in the same order as the when
                    // list, formatted to at most one decimal place.
                    bw.write(XmlBuilder.instance.openTagWithAttr("gx:SimpleArrayData", "name", "accuracy"))
                    ptIt = ptList!!.iterator()
                    while (ptIt.hasNext()) {
                        val tp = ptIt.next()
                        bw.write(XmlBuilder.instance.textElement("gx:value", oneDecimalFormat.format(tp.accuracy)))
                    }
                    bw.write(XmlBuilder.instance.closeTag("gx:SimpleArrayData"))

                    bw.write(XmlBuilder.instance.openTagWithAttr("gx:SimpleArrayData", "name", "speed"))
                    ptIt = ptList!!.iterator()
                    while (ptIt.hasNext()) {
                        val tp = ptIt.next()
                        // Speed keeps up to two decimal places, so 1.234 is written as "1.23" and
                        // 5.0 as "5".
                        bw.write(XmlBuilder.instance.textElement("gx:value", twoDecimalFormat.format(tp.speed)))
                    }
                    bw.write(XmlBuilder.instance.closeTag("gx:SimpleArrayData"))

                    bw.write(XmlBuilder.instance.closeTag("SchemaData"))
                    bw.write(XmlBuilder.instance.closeTag("ExtendedData"))
                }
                // </Track>
                bw.write(XmlBuilder.instance.closeTag("gx:Track"))
                //</MultiTrack>
                bw.write(XmlBuilder.instance.closeTag("gx:MultiTrack"))
                //</Placemark>
                bw.write(XmlBuilder.instance.closeTag("Placemark"))
            }

            //</Document>
            bw.write(XmlBuilder.instance.closeTag("Document"))
            //</kml>
            bw.write(XmlBuilder.instance.closeTag("kml"))
        }

        return outFile
    }
}
