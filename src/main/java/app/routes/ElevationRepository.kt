package app.routes

import android.content.Context
import com.miberen.mapapp.SingletonHolder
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
        val points = repo.getContourPoints(id) ?: repo.getRoutePoints(id) ?: return null
        return ElevationDataSet().fromPoints(points).takeIf { it.hasData() }
    }

    companion object : SingletonHolder<ElevationRepository, Context>(::ElevationRepository)
}
