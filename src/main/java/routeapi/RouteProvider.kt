package routeapi

import android.content.Context
import app.coords.PolylineDecoder
import app.model.RouteInfo
import com.miberen.mapapp.RouteApiClient
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.RouteInstruction
import geo.Route
import org.json.JSONException
import org.json.JSONObject
import routing.RouteType
import java.io.IOException

/**
 * A routing service the app can calculate routes with: its [id] (the value of the preference
 * "routeprovider_id"), [name] and the [routeTypes] it knows.
 */
class RouteProvider(val id: String, val name: String, val routeTypes: List<RouteType>) {

    /**
     * Calculates a route through [points] of [routeType] with up to [alternatives] routes; blocks
     * until the service answers.
     *
     * @throws IOException when the service gives no route, with the reason as message.
     */
    fun calculate(ctx: Context, points: List<AGeoPoint>, routeType: RouteType, alternatives: Int): RouteResult {
        val answer = RouteApiClient.requestRoute(ctx, points, POINT_SPACING, routeType, alternatives)
            ?: throw IOException("$name: no answer")
        try {
            val json = JSONObject(answer)
            val routes = arrayListOf(toRoute(json.getJSONObject("result")))
            json.optJSONArray("alternatives")?.let { alt ->
                for (i in 0 until alt.length()) routes.add(toRoute(alt.getJSONObject(i)))
            }
            return RouteResult(routes)
        } catch (e: JSONException) {
            throw IOException("$name: ${e.message}", e)
        }
    }

    /** The route of one route object of the answer (see [RouteApiClient]). */
    private fun toRoute(json: JSONObject): Route {
        val points = PolylineDecoder().decode(json.getString("GPoly"))
        json.optJSONArray("heights")?.let { h ->
            for (i in points.indices) if (i < h.length()) points[i].altitude = h.getDouble(i).toFloat()
        }
        val info = RouteInfo(-1, null).apply {
            distance = json.getDouble("distance")
            time = json.getLong("time")
            this.points = points.size
            hasElevation = json.has("heights")
        }
        val instructions = ArrayList<RouteInstruction>()
        json.optJSONArray("instructions")?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                instructions.add(RouteInstruction().apply {
                    text = o.optString("text")
                    turnType = RouteInstruction.TurnType.values()[o.getInt("sign")]
                    distance = o.getDouble("distance")
                    elapsed = o.getLong("time")
                    heading = o.optDouble("heading", 0.0)
                    angle = o.optDouble("angle", 0.0)
                    o.getJSONArray("interval").let {
                        segmentIndex = it.getInt(0)
                        pointIndex = it.getInt(1)
                    }
                })
            }
        }
        return Route(info, points, null, instructions).apply { vehicle = json.optString("type") }
    }

    private companion object {
        /** Greatest distance (m) between neighbouring points of a calculated path. */
        const val POINT_SPACING = 10.0
    }
}
