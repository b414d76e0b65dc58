package app.routes

import android.content.Context
import app.coords.GeoCalculator
import com.miberen.mapapp.SingletonHolder
import com.miberen.mapapp.model.AGeoPoint
import data.ElevationDataSet

/**
 * Elevation profiles of stored routes, from the altitudes of their full geometry (contour), or of
 * the route points when there is none.
 */
class ElevationRepository private constructor(ctx: Context) {

    private val context: Context = ctx.applicationContext

    /**
     * The elevation profile of route [id], or null when the route is unknown or its points have
     * fewer than two altitudes.
     */
    fun getElevationDataSet(id: Long): ElevationDataSet? {
        val repo = RouteRepository.getInstance(context)
        val points = (repo.getContourPoints(id) ?: repo.getRoutePoints(id))?.filter { it.hasAltitude } ?: return null
        if (points.size < 2) return null
        return PathElevations(points)
    }

    /** Linear interpolation of the altitudes over the distance along the points. */
    private class PathElevations(points: List<AGeoPoint>) : ElevationDataSet {
        private val distances = DoubleArray(points.size)
        private val elevations = DoubleArray(points.size) { points[it].altitude.toDouble() }

        init {
            val calc = GeoCalculator()
            for (i in 1 until points.size) distances[i] = distances[i - 1] + calc.distance(points[i - 1], points[i])
        }

        override fun getElevationAt(distance: Double): Double {
            if (distance <= 0.0) return elevations.first()
            for (i in 1 until distances.size) {
                if (distance <= distances[i]) {
                    val span = distances[i] - distances[i - 1]
                    val f = if (span > 0) (distance - distances[i - 1]) / span else 0.0
                    return elevations[i - 1] + f * (elevations[i] - elevations[i - 1])
                }
            }
            return elevations.last()
        }
    }

    companion object : SingletonHolder<ElevationRepository, Context>(::ElevationRepository)
}
