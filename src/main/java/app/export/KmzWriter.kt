package app.export

import android.content.Context
import com.miberen.mapapp.model.Track
import com.miberen.mapapp.model.WayPoint
import formats.FormatWriter
import geo.Route
import java.io.File

/**
 * Writes a KMZ: the [KmlWriter] document as doc.kml, zipped.
 */
class KmzWriter : FormatWriter {

    override fun write(ctx: Context, file: File, routes: List<Route>, tracks: List<Track>, wayPoints: List<WayPoint>) {
        val dir = File.createTempFile("kmz", null, ctx.cacheDir)
        dir.delete()
        dir.mkdirs()
        val doc = File(dir, "doc.kml")
        try {
            KmlWriter().write(ctx, doc, routes, tracks, wayPoints)
            KmlExtensions.zipToKmz(doc, file)
        } finally {
            doc.delete()
            dir.delete()
        }
    }
}
