package formats

import android.content.Context
import com.miberen.mapapp.model.Track
import com.miberen.mapapp.model.WayPoint
import geo.Route
import java.io.File

/**
 * Writes routes, tracks and waypoints into one file of a format (GPX, KML, KMZ, TCX).
 */
interface FormatWriter {
    fun write(ctx: Context, file: File, routes: List<Route>, tracks: List<Track>, wayPoints: List<WayPoint>)
}
