package app.export

import android.content.Context
import app.coords.DistanceFormatter
import app.coords.LogUtil
import app.coords.StatFsHelper
import app.coords.TimeFormatter
import app.coords.UnitFormatter
import app.coords.XmlBuilder
import com.miberen.mapapp.model.TrackInfo
import com.miberen.mapapp.model.WayPoint
import app.model.RouteInfo
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.Writer
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.zip.ZipOutputStream

/**
 * Shared KML fragments and helpers: styles, gx extension elements, coordinate parsing, KMZ zipping
 * and ExtendedData writers.
 */
object KmlExtensions {

    /**
     * Paired by index with namespaceUrls. Both arrays must keep the same length and order.
     */
    val namespaceNames: Array<String> = arrayOf("xmlns", "xmlns:gx")
    val namespaceUrls: Array<String> = arrayOf(
        "http://earth.google.com/kml/2.2",
        "http://www.google.com/kml/ext/2.2",
    )

    // -----------------------------------------------------------------------------------------
    // constants
    // -----------------------------------------------------------------------------------------
    private val distanceFormatter = DistanceFormatter()

    // -----------------------------------------------------------------------------------------
    // styles
    // -----------------------------------------------------------------------------------------
    private fun iconStyle(styleId: String, href: String, hotSpotX: Int, hotSpotY: Int): String {
        // The hotspot is given in pixels, measured from the icon's lower-left corner, as the KML
        // standard defines.
        val sb = StringBuilder()
        sb.append(XmlBuilder.openTagWithAttr("Style", "id", styleId))
        sb.append(XmlBuilder.openTag("IconStyle"))
        sb.append(XmlBuilder.floatElement("scale", 1f))

        sb.append(XmlBuilder.openTag("Icon"))
        sb.append(XmlBuilder.textElement("href", href))
        sb.append(XmlBuilder.closeTag("Icon"))

        sb.append(XmlBuilder.emptyElement(
                "hotSpot",
                arrayOf("x", "y", "xunits", "yunits"),
                arrayOf(hotSpotX.toString(), hotSpotY.toString(), "pixels", "pixels"),
        ))
        sb.append(XmlBuilder.closeTag("IconStyle"))
        sb.append(XmlBuilder.closeTag("Style"))
        sb.append('\n')
        return sb.toString()
    }

    fun trackStyle(styleId: String = "track", color: Int = 0xCCFFAA55.toInt(), width: Float = 5f, directional: Boolean = false): String {

        // Locale.US keeps a dot as the decimal separator whatever the device locale. "##.#" writes
        // 5f as "5" and 5.5f as "5.5".
        val nf = DecimalFormat("##.#", DecimalFormatSymbols(Locale.US))

        val sb = StringBuilder()
        sb.append(XmlBuilder.openTagWithAttr("Style", "id", styleId))

        sb.append(XmlBuilder.openTag("LineStyle"))
        // toHexString does not zero-pad. The alpha byte must be at least 0x10 for all eight digits
        // to appear. The default 0xCCFFAA55 becomes "ccffaa55".
        sb.append(XmlBuilder.textElement("color", Integer.toHexString(color)))
        sb.append(XmlBuilder.textElement("width", nf.format(width.toDouble())))
        sb.append(XmlBuilder.closeTag("LineStyle"))

        if (directional) {
            sb.append(XmlBuilder.openTag("IconStyle"))
            sb.append(XmlBuilder.floatElement("scale", 1f))

            sb.append(XmlBuilder.openTag("Icon"))
            sb.append(XmlBuilder.textElement("href", "http://earth.google.com/images/kml-icons/track-directional/track-0.png"))
            sb.append(XmlBuilder.closeTag("Icon"))

            sb.append(XmlBuilder.closeTag("IconStyle"))
        }

        sb.append(XmlBuilder.closeTag("Style"))
        return sb.toString()
    }

    /* =========================================================================================
     * KML extension methods
     * ========================================================================================= */

    /**
     * Returns the representation of a SimpleArrayField type element
     */
    fun simpleArrayField(nameVal: String, typeVal: String, displayName: String): String {
        return XmlBuilder.openTagWithAttrs(
            "gx:SimpleArrayField",
            arrayOf(
                "name",
                "type",
            ),
            arrayOf(
                nameVal,
                typeVal
            ),
        ) +
            XmlBuilder.textElement("displayName", displayName) +
            XmlBuilder.closeTag("gx:SimpleArrayField")
    }

    /**
     * Returns the red-circle style definition using the given unique id.
     */
    fun redCircleStyle(styleId: String) = iconStyle(
        styleId,
        "http://maps.google.com/mapfiles/kml/paddle/red-circle.png",
        32, 1
    )

    /**
     * Returns the green-circle style definition using the given unique id.
     */
    fun greenCircleStyle(styleId: String) = iconStyle(
        styleId,
        "http://maps.google.com/mapfiles/kml/paddle/grn-circle.png",
        32, 1
    )

    /**
     * Parses the coordinate string separated by the specified delimiter.
     * The coordinates are extracted in the form/order longitude, latitude, altitude
     *
     * @param coordString Coordinates in the form longitude, latitude, altitude separated by delimiter
     * @return false, if a blank coord string is provided or parsing failed, true otherwise.
     */
    private fun parseCoordinates(coordString: String, m: Coordinates, delim: String): Boolean {
        // A blank string returns false and leaves m untouched.
        if (coordString.isBlank()) return false

        try {
            val arr = coordString.split(delim)
            // With fewer than two parts, m stays unchanged but the method still returns true.
            if (arr.size >= 2) {
                // If the latitude part fails after the longitude has been set, m keeps the new
                // longitude and the method returns false.
                m.longitude = arr[0].toDouble()
                m.latitude = arr[1].toDouble()
            }
            // A bad altitude is only logged. For example, "8.5,47.3,x" still sets longitude and
            // latitude and returns true.
            if (arr.size >= 3) {
                try {
                    m.altitude = arr[2].toDouble()
                } catch (nfe: NumberFormatException) {
                    LogUtil.logException(nfe)
                }
            }
            return true
        } catch (e: Exception) {
            LogUtil.logException(e)
        }

        return false
    }

    // ---------------------------------------------------------------------------------------
    // coordinates
    // ---------------------------------------------------------------------------------------
    /**
     * Parses the coordinate string in the form/order longitude, latitude, altitude separated by comma.
     *
     * @param coordString Coordinates in the form longitude, latitude, altitude separated by comma
     * @return null, if a blank coord string is provided, a Coordinates object otherwise.
     */
    fun parseCommaSeparated(coordString: String): Coordinates? {
        if (coordString.isBlank()) return null
        val m = Coordinates()
        // The parse result is not checked. A non-blank but unparsable string still returns a
        // Coordinates holding its initial values.
        parseCoordinates(coordString, m, ",")
        return m
    }

    /**
     * Parses the coordinate string in the form/order longitude, latitude, altitude separated by space.
     *
     * @param coordString Coordinates in the form longitude, latitude, altitude separated by space
     * @return null, if a blank coord string is provided, a Coordinates object otherwise.
     */
    fun parseSpaceSeparated(coordString: String): Coordinates? {
        if (coordString.isBlank()) return null
        val m = Coordinates()
        parseCoordinates(coordString, m, " ")
        return m
    }

    // ---------------------------------------------------------------------------------------
    // zip
    // ---------------------------------------------------------------------------------------

    /**
     * Zips the given KML file to a file in KMZ format.
     *
     * @param doc The (doc.)kml file to zip
     * @param kmzFile The target kmz file
     * @param deleteDoc Flag to indicate if to remove the `doc` argument after successful ZIP process.
     */
    fun zipToKmz(doc: File, kmzFile: File, deleteDoc: Boolean = true) {
        // doc is removed only after addToZip returns. If it throws, doc is kept.
        ZipOutputStream(FileOutputStream(kmzFile)).use { zos ->
            StatFsHelper.addToZip(zos, doc)

            if (deleteDoc)
                doc.delete()
        }
    }

    /**
     * Writes a KMZ: [writeDoc] writes the inner doc.kml into a temporary folder in the cache, which
     * is zipped into [kmzFile] and then removed, so no doc.kml in the target folder is touched.
     */
    fun writeKmz(ctx: Context, kmzFile: File, writeDoc: (File) -> Unit) {
        val dir = File.createTempFile("kmz", null, ctx.cacheDir).apply { delete(); mkdirs() }
        val doc = File(dir, "doc.kml")
        try {
            writeDoc(doc)
            zipToKmz(doc, kmzFile)
        } finally {
            doc.delete()
            dir.delete()
        }
    }

    // ---------------------------------------------------------------------------------------
    // Data writer methods
    // ---------------------------------------------------------------------------------------
    @Throws(IOException::class)
    fun writeData(bw: Writer, dataName: String, value: String?) {
        // A null or blank value writes no Data element at all. Otherwise the value is trimmed,
        // then escaped.
        if (null == value || value.isBlank())
            return

        bw.write(XmlBuilder.openTagWithAttr("Data", "name", dataName))
        bw.write(XmlBuilder.textElement("value", XmlBuilder.escapeXml(value.trim())))
        bw.write(XmlBuilder.closeTag("Data"))
    }

    @Throws(IOException::class)
    fun writeRouteInfo(ctx: Context, bw: Writer, r: RouteInfo?) {
        // A null route writes nothing, not even an empty ExtendedData.
        if (null == r)
            return

        val tf = TimeFormatter(ctx)
        bw.write(XmlBuilder.openTag("ExtendedData"))
        writeData(
            bw = bw,
            dataName = "Activity",
            value = r.activity,
        )
        writeData(
            bw = bw,
            dataName = "Date",
            value = tf.formatDate(r.time),
        )
        writeData(
            bw = bw,
            dataName = "Time",
            value = tf.formatTime(r.time),
        )
        bw.write(XmlBuilder.closeTag("ExtendedData"))
    }

    @Throws(IOException::class)
    fun writeTrackInfo(ctx: Context, bw: Writer, d: TrackInfo?, duration: Long) {
        if (null == d)
            return

        // The Activity entry takes its text from the track description. Entries whose formatted
        // text is blank are left out.
        val tf = TimeFormatter(ctx)
        bw.write(XmlBuilder.openTag("ExtendedData"))
        writeData(
            bw = bw,
            dataName = "Activity",
            value = d.description,
        )
        writeData(
            bw = bw,
            dataName = "Date",
            value = tf.formatDate(d.time),
        )
        writeData(
            bw = bw,
            dataName = "Time",
            value = tf.formatTime(d.time),
        )
        writeData(
            bw = bw,
            dataName = "Duration",
            value = UnitFormatter.formatElapsedTimeText(duration)
        )
        writeData(
            bw = bw,
            dataName = "Distance",
            value = UnitFormatter.formatDistanceDefault(d.length, distanceFormatter).format(ctx)
        )
        bw.write(XmlBuilder.closeTag("ExtendedData"))
    }

    @Throws(IOException::class)
    fun writeWayPoint(ctx: Context, bw: Writer, wayPoint: WayPoint) {
        val tf = TimeFormatter(ctx)
        bw.write(XmlBuilder.openTag("ExtendedData"))

        val loc = wayPoint.location

        val time = loc.time
        writeData(
            bw = bw,
            dataName = "Date",
            value = tf.formatDate(time),
        )
        writeData(
            bw = bw,
            dataName = "Time",
            value = tf.formatTime(time),
        )

        // Accuracy and Altitude are written only when the location or waypoint reports them, so
        // the ExtendedData may hold just Date and Time.
        if (loc.hasAccuracy()) {
            writeData(
                bw = bw,
                dataName = "Accuracy",
                value = UnitFormatter.formatAccuracy(loc.accuracy, distanceFormatter).toString(),
            )
        }

        if (wayPoint.hasAltitude) {
            writeData(
                bw = bw,
                dataName = "Altitude",
                value = UnitFormatter.formatElevation(
                    wayPoint.altitude.toDouble(),
                    distanceFormatter
                ).format(ctx),
            )
        }

        bw.write(XmlBuilder.closeTag("ExtendedData"))
    }
}
