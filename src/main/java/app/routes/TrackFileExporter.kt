package app.routes

import android.content.Context
import app.coords.FileUtils
import app.export.CsvParser
import app.export.CsvTrackExporter
import app.export.CsvWayPointExporter
import app.export.GpxParser
import app.export.GpxWriter
import app.export.KmlParser
import app.export.KmlWaypointWriter
import app.export.KmlWriter
import app.export.KmzExporter
import app.export.KmzParser
import app.export.KmzWriter
import app.export.StreamImporter
import app.export.StreamWayPointImporter
import app.export.TcxParser
import app.export.TrackRecorder
import app.export.WayPointZipExporter
import app.export.ZipWayPointImporter
import com.miberen.mapapp.ExportShareHelper
import com.miberen.mapapp.ExportShareHelper.ExportFormat
import com.miberen.mapapp.SingletonHolder
import com.miberen.mapapp.StringIds
import data.WayPointManager
import java.io.File
import java.io.IOException
import res.CommonStrings

/**
 * Exports the app's track files, files holding waypoints (and tracks) cached for an export: the
 * waypoint file written for stored waypoints ([listFiles]) or files handed in. Their content is
 * read and written again in the chosen format, or as text.
 */
class TrackFileExporter private constructor(ctx: Context) {

    private val context: Context = ctx.applicationContext

    /**
     * Writes the stored waypoints [ids] (all when null), with their first photo, into a waypoint
     * file (.atlwpz) in the cache folder.
     *
     * @return The file, or null when there is no such waypoint.
     */
    fun listFiles(ids: LongArray?): List<File>? {
        val store = WayPointManager.getInstance(context)
        val wps = store.getWayPoints(ids)
        if (wps.isEmpty()) return null
        wps.forEach { wp -> store.getPhotos(wp.id).firstOrNull()?.let { wp.putData("wp_photo_file", File(it.path)) } }
        val file = File(context.cacheDir, ExportShareHelper.withExtension("waypoints", ExportFormat.MIBEREN_WAYPOINT))
        return WayPointZipExporter().export(context, file, wps)?.let { listOf(it) }
    }

    /**
     * Writes the tracks and waypoints of [files] in [format] into [dir]/[name] (with the
     * format's extension).
     */
    fun exportFile(ctx: Context, format: ExportFormat, dir: File, name: String, files: List<File>): File {
        val content = read(ctx, files)
        val tracks = content.getTracks()
        val wps = content.getWaypoints()
        val file = File(dir, ExportShareHelper.withExtension(name, format))
        when (format) {
            ExportFormat.GPX -> GpxWriter(ctx.getString(StringIds.gpx_creator)).write(ctx, file, emptyList(), tracks, wps)
            ExportFormat.KML -> if (tracks.isEmpty()) KmlWaypointWriter(ctx).export(ctx, file, wps) else KmlWriter().write(ctx, file, emptyList(), tracks, wps)
            ExportFormat.KMZ -> if (tracks.isEmpty()) object : KmzExporter(KmlWaypointWriter(ctx)) {}.export(ctx, file, wps) else KmzWriter().write(ctx, file, emptyList(), tracks, wps)
            ExportFormat.CSV -> if (wps.isNotEmpty()) CsvWayPointExporter().export(ctx, file, wps) else CsvTrackExporter().export(ctx, file, tracks)
            ExportFormat.MIBEREN_WAYPOINT -> WayPointZipExporter().export(ctx, file, wps)
            else -> throw IllegalArgumentException(ctx.getString(CommonStrings.unsupported_format))
        }
        return file
    }

    companion object : SingletonHolder<TrackFileExporter, Context>(::TrackFileExporter) {

        fun supportedFormats(): List<ExportFormat> =
            listOf(ExportFormat.GPX, ExportFormat.KML, ExportFormat.KMZ, ExportFormat.CSV, ExportFormat.MIBEREN_WAYPOINT)

        /** The waypoints of [files] as text: name, note and a map link each. */
        fun exportText(ctx: Context, files: List<File>): String {
            val sb = StringBuilder()
            for (wp in read(ctx, files).getWaypoints()) {
                sb.append(wp.name).append('\n')
                wp.note?.takeIf { it.isNotBlank() }?.let { sb.append(it).append('\n') }
                sb.append(ExportShareHelper.geoLink(wp.location)).append("\n\n")
            }
            return sb.toString().trim()
        }

        /** Reads [files] with the importer their extension names. */
        private fun read(ctx: Context, files: List<File>): TrackRecorder {
            val recorder = TrackRecorder()
            for (f in files) {
                val importer: StreamImporter = when (FileUtils.fileExtension(f.name)?.lowercase()) {
                    "atlwpz", "zip" -> ZipWayPointImporter()
                    "atlwp", "json" -> StreamWayPointImporter()
                    "gpx" -> GpxParser()
                    "kml" -> KmlParser()
                    "kmz" -> KmzParser()
                    "tcx" -> TcxParser()
                    "csv" -> CsvParser()
                    else -> throw IOException(ctx.getString(CommonStrings.unsupported_format))
                }
                f.inputStream().use { importer.readStream(ctx, recorder, it, null) }
            }
            return recorder
        }
    }
}
