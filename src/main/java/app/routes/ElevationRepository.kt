package app.routes

import android.content.Context
import com.miberen.mapapp.RouteApiClient
import com.miberen.mapapp.SingletonHolder
import com.miberen.mapapp.StringIds
import com.miberen.mapapp.model.AGeoPoint
import data.ElevationDataSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Elevation profiles of stored routes from the elevation service, along their full geometry
 * (contour), or their route points when there is none; its answers are kept for the time the app
 * runs.
 */
class ElevationRepository private constructor(ctx: Context) {

    /** Hears the answer of [requestElevationProfile]. */
    interface LoadCallback {
        fun onResult(result: LoadResult)
    }

    /** An answer of the elevation service: OK with its data (the JSON text), or FAILED with a message. */
    class LoadResult(private val status: Status, private val data: String?, private val message: String?) {
        enum class Status { OK, FAILED }

        fun getStatus(): Status = status

        fun getData(): String? = data

        fun getMessage(): String? = message
    }

    private val context: Context = ctx.applicationContext

    /** The answers of the elevation service by route id. */
    private val profiles = HashMap<Long, String>()

    /**
     * The elevation profile of route [id] with the heights of the elevation service (blocks until
     * it answers), else with the stored heights of its contour or points; null when the route is
     * unknown or neither gives two heights.
     */
    fun getElevationDataSet(id: Long): ElevationDataSet? {
        val points = routePoints(id) ?: return null
        return createElevationDataSet(fetchElevations(id, points)) ?: ElevationDataSet().fromPoints(points).takeIf { it.hasData() }
    }

    /** The points of route [id] along which its heights are read: its contour, else its route points. */
    private fun routePoints(id: Long): List<AGeoPoint>? {
        val repo = RouteRepository.getInstance(context)
        return repo.getContourPoints(id) ?: repo.getRoutePoints(id)
    }

    /**
     * Asks the elevation service (blocking) for the heights at [points] of route [id] and keeps the
     * answer for [getCachedElevationDataSet]; null when it fails.
     */
    private fun fetchElevations(id: Long, points: List<AGeoPoint>?): String? {
        val answer = if (points.isNullOrEmpty()) null else RouteApiClient.requestElevations(context, points)
        if (answer != null) synchronized(profiles) { profiles[id] = answer }
        return answer
    }

    /**
     * Asks the elevation service in the background for the heights along route [id] (its contour,
     * else its points); [callback] gets the answer on the main thread. An answer is kept for
     * [getCachedElevationDataSet].
     */
    fun requestElevationProfile(id: Long, callback: LoadCallback) {
        CoroutineScope(Dispatchers.Main).launch {
            val result = withContext(Dispatchers.IO) {
                val answer = fetchElevations(id, routePoints(id))
                if (answer != null) {
                    LoadResult(LoadResult.Status.OK, answer, null)
                } else {
                    LoadResult(LoadResult.Status.FAILED, null, context.getString(StringIds.elevationRequestFailed))
                }
            }
            callback.onResult(result)
        }
    }

    /**
     * The profile of an answer of the elevation service (`{"result": [{"lat", "lon", "height"}..]}`),
     * its source [ElevationDataSet.SOURCE_ELEVATION_SERVICE]; null for no such answer or fewer than
     * two heights.
     */
    fun createElevationDataSet(data: String?): ElevationDataSet? {
        val result = try {
            JSONObject(data ?: return null).optJSONArray("result") ?: return null
        } catch (e: JSONException) {
            return null
        }
        val points = (0 until result.length()).map { i ->
            try { result.getJSONObject(i).let { AGeoPoint(it.getDouble("lat"), it.getDouble("lon"), it.getDouble("height").toFloat()) } } catch (e: JSONException) { return null }
        }
        return ElevationDataSet().fromPoints(points).apply {
            setSource(ElevationDataSet.SOURCE_ELEVATION_SERVICE)
        }.takeIf { it.hasData() }
    }

    /** The profile the elevation service last gave for route [id], or null. */
    fun getCachedElevationDataSet(id: Long): ElevationDataSet? {
        val answer = synchronized(profiles) { profiles[id] } ?: return null
        return createElevationDataSet(answer)
    }

    companion object : SingletonHolder<ElevationRepository, Context>(::ElevationRepository)
}
