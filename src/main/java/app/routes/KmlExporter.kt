/*
 * Only the first id that has stored route info is exported, however many ids are given. Its points
 * go into a single track segment of a track named after the route. app.export.KmlExporter writes
 * that track to a file under toDir, named from baseName or else from the route. Any format but KML
 * throws before any lookup.
 */
package app.routes

import android.content.Context
import com.miberen.mapapp.ExportShareHelper
import com.miberen.mapapp.ExportShareHelper.ExportFormat
import com.miberen.mapapp.Exporter
import com.miberen.mapapp.ResourceIdsF
import com.miberen.mapapp.SingletonHolder
import com.miberen.mapapp.model.MapItem
import com.miberen.mapapp.model.Track
import com.miberen.mapapp.model.TrackInfo
import com.miberen.mapapp.model.TrackPoint
import java.io.File
import res.CommonStrings

/**
 * Exports one stored route as a KML document with its line and start/end styles
 * ([app.export.KmlExporter]).
 */
class KmlExporter private constructor(ctx: Context) : Exporter {

    /**
     * The application context is kept so that the singleton holds no shorter-lived context.
     */
    private val context: Context = ctx.applicationContext

    /** The first stored route of [ids]. */
    fun findRoute(ids: List<Long>): MapItem? {
        val repo = RouteRepository.getInstance(context)
        // Ids without route info are skipped: for ids [7, 3] with 7 unknown, route 3 is used and
        // any later ids are ignored.
        return ids.firstNotNullOfOrNull { repo.getRouteInfo(it) }
    }

    override fun export(ctx: Context, format: ExportFormat, toDir: File, baseName: String?, ids: LongArray): File? {
        if (format != ExportFormat.KML) throw IllegalArgumentException(ctx.getString(CommonStrings.unsupported_format))
        val route = findRoute(ids.toList()) ?: return null
        val repo = RouteRepository.getInstance(ctx)
        // The full geometry (contour) when stored, else the route points.
        val points = repo.getContourPoints(route.id) ?: repo.getRoutePoints(route.id) ?: return null
        val segment = Track.TrackSegment()
        // TrackPoint takes longitude before latitude, matching TrackManager.getTrack. Altitude is
        // copied only when present, so points without height stay without one.
        points.forEach { p -> segment.addPoint(TrackPoint(p.longitude, p.latitude).also { if (p.hasAltitude) it.altitude = p.altitude }) }
        val track = Track(TrackInfo(route.name, null, null))
        track.addSegment(segment)
        val name = baseName ?: ExportShareHelper.itemsName(ctx.getString(ResourceIdsF.kmlLabel), ctx.getString(ResourceIdsF.kmlItemName), listOf(route))
        val file = File(toDir, ExportShareHelper.withExtension(name, format))
        // The file returned is whatever the KML writer's export returns for the single-track list.
        return app.export.KmlExporter(app.export.KmlExporter.TYPE_KML).export(ctx, file, listOf(track))
    }

    companion object : SingletonHolder<KmlExporter, Context>(::KmlExporter)
}
