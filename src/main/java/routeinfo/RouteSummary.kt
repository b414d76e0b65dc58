package routeinfo

import app.coords.GeoCalculator
import com.miberen.mapapp.model.BBox84
import geo.Route
import java.util.Date

/**
 * The figures of a route shown before it is followed: its area, length and travel time.
 */
class RouteSummary private constructor(
    private val bbox: BBox84,
    private val distance: Double,
    private val travelTime: Date,
    val route: Route
) {
    fun getBBox(): BBox84 = bbox

    /** Length in metres. */
    fun getDistance(): Double = distance

    /** The travel time as a [Date] of that many milliseconds. */
    fun getTravelTime(): Date = travelTime

    companion object {
        /**
         * The summary of [route]: the length stored in its info, or the length of its path when
         * none is stored; the travel time of its info.
         */
        fun fromRoute(route: Route): RouteSummary {
            val path = route.contour ?: route.points
            val distance = if (route.info.distance > 0) route.info.distance else GeoCalculator().pathLength(path)
            return RouteSummary(BBox84.fromGPoints(path), distance, Date(route.info.time), route)
        }
    }
}
