package com.miberen.mapapp

import com.miberen.mapapp.model.AGeoPoint
import app.coords.Geodesy.GeodesicCalc

/**
 * A map center animation.
 */
class MapCenterAnimation(duration: Long, startPoint: AGeoPoint, endPoint: AGeoPoint) : GeoAnimation(duration, startPoint, endPoint) {

    private val geoCalc = GeodesicCalc()

    private val currentPoint: AGeoPoint = AGeoPoint(0.0, 0.0).apply {
        set(startPoint)
    }
    private val currentCenter = AGeoPoint(0.0, 0.0)
    /**
     * Distance and bearing are fixed at construction, so each frame needs only one destination
     * call.
     */
    private val totalDistance = geoCalc.inverse(startPoint, endPoint).distance
    private var initialBearing = geoCalc.inverse(startPoint, endPoint).startBearing

    // Moves the map center from the start point along the initial bearing by the interpolated share of the total distance.
    override fun onAnimationFrame(elapsed: Long) {
        val mv = getMapView() ?: return

        if (elapsed < getDuration()) {
            val et = getInterpolator().getInterpolation(elapsed.toFloat() / getInterpolationDuration())
            // Walking from the fixed start along the initial bearing follows the geodesic instead
            // of interpolating latitude and longitude.
            geoCalc.destinationPoint(getStartPoint(), totalDistance * et, initialBearing, currentCenter)
            mv.setMapCenter(currentCenter)
        }
    }
}
