/*
 * Hands all content to KmlWriter; KmlExtensions.writeKmz handles the zip file and passes the
 * lambda the target that KmlWriter writes the routes, tracks and waypoints into.
 */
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
        KmlExtensions.writeKmz(ctx, file) { doc -> KmlWriter().write(ctx, doc, routes, tracks, wayPoints) }
    }
}
