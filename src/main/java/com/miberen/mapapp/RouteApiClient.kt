package com.miberen.mapapp

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.coords.HttpRequestHelper
import com.miberen.mapapp.model.AGeoPoint
import geo.AltitudePoint
import org.json.JSONException
import org.json.JSONObject
import routing.RouteType
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Client of the app's routing and elevation service at [BASE_URL] (moved with the preference
 * "server.routing.mapapp.invalid", see [HostSettings]). Its JSON protocol:
 * - `GET /route?points=lat,lon|..&type=<RouteType.key>&spacing=<m>&alternatives=<n>`:
 *   `{"result": route, "alternatives": [route..]}`, route = `{"GPoly": encoded polyline,
 *   "heights": [m..], "distance": m, "time": ms, "type", "instructions": [{"text", "sign",
 *   "distance", "time", "heading", "angle", "interval": [from, to]}..]}`
 * - `GET /elevation?points=lat,lon|..`: `{"result": [{"lat", "lon", "height"}..]}`
 * - `GET /wmsindex`: `{"wmsindex": [{"server": {"title", "gcurl", ..}}..]}`
 */
object RouteApiClient {

    const val BASE_URL = "https://routing.mapapp.invalid"

    private val executor = Executors.newCachedThreadPool { r -> Thread(r, "RouteApiClient").apply { isDaemon = true } }
    private val mainHandler = Handler(Looper.getMainLooper())

    private fun pointsParam(points: List<AltitudePoint>): String =
        URLEncoder.encode(points.joinToString("|") { String.format(Locale.ROOT, "%.6f,%.6f", it.latitude, it.longitude) }, "UTF-8")

    /**
     * Requests a route through [points] (in that order) of [routeType], with a path point at
     * least every [spacing] metres and up to [alternatives] routes; blocks until answered.
     *
     * @return the JSON answer, or null when the request failed.
     */
    fun requestRoute(
        ctx: Context,
        points: List<AGeoPoint>,
        spacing: Double,
        routeType: RouteType = RouteType.CAR,
        alternatives: Int = 1
    ): String? {
        val url = "$BASE_URL/route?points=${pointsParam(points)}&type=${routeType.key}" +
            String.format(Locale.ROOT, "&spacing=%.1f&alternatives=%d", spacing, alternatives)
        return HttpRequestHelper().fetch(url).body()
    }

    /**
     * Requests the height of [point] in the background; [onResult] gets the answer
     * (`{"result":[{"height":h}]}`), or [errorCallback] the failure, on the main thread.
     */
    fun requestElevation(ctx: Context, point: AltitudePoint, onResult: (JSONObject) -> Unit, errorCallback: ErrorCallback) {
        val appCtx = ctx.applicationContext
        executor.execute {
            val body = requestElevations(appCtx, listOf(point))
            val json = try {
                body?.let { JSONObject(it) }
            } catch (e: JSONException) {
                mainHandler.post { errorCallback.onError(ErrorCallback.ErrorCode.INVALID_RESPONSE, e.message) }
                return@execute
            }
            mainHandler.post {
                if (json != null) {
                    onResult(json)
                } else {
                    errorCallback.onError(ErrorCallback.ErrorCode.NO_RESPONSE, appCtx.getString(StringIds.elevationRequestFailed))
                }
            }
        }
    }

    /**
     * Requests the heights of [points]; blocks until answered.
     *
     * @return the JSON answer (`{"result": [{"lat", "lon", "height"}..]}`), or null when the
     * request failed.
     */
    @Suppress("UNUSED_PARAMETER")
    fun requestElevations(ctx: Context, points: List<AltitudePoint>): String? =
        HttpRequestHelper().fetch("$BASE_URL/elevation?points=${pointsParam(points)}").body()

    /** The url of the index of known WMS servers. */
    fun getWmsIndexUrl(ctx: Context): String = "$BASE_URL/wmsindex"
}
