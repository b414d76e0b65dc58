/*
 * Turns one segment's track points into distance-based chart series and summary figures, but only
 * when config.isAvoidHighways is set and the list is non-empty; otherwise nothing beyond minLon is
 * set here. Points are walked in order, summing GeoCalculator distances between neighbours, and
 * each series x value is offset by startDistance so segments can be laid end to end. Inherited
 * fields are repurposed: minLat holds peak altitude, endTime the first timestamp, duration the
 * last, startTime the elapsed time and maxLat the average speed.
 */
package com.miberen.mapapp.model

import android.graphics.PointF
import app.coords.GeoCalculator
import com.miberen.mapapp.model.TrackPoint
import kotlin.math.max

class TrackSegmentStats(val points3: ArrayList<TrackPoint>?, startDistance: Double, config: RouteBase.RouteOptions) : RouteBase() {

    private val distanceCalculator = GeoCalculator()

    init {
        minLon = startDistance //reused to pass entry starting totalDistance.

        if (config.isAvoidHighways && points3 != null && points3.isNotEmpty()) {

            var accumulatedTotalDistance = 0.0
            var maxAltitude = 0.0
            val size = points3.size
            var lastPoint = points3.first()

            points3.forEachIndexed { index, curPoint ->
                if (index > 0) {
                    accumulatedTotalDistance += distanceCalculator.distance(lastPoint, curPoint)
                    lastPoint = curPoint
                }
                // maxAltitude starts at 0.0, so a segment whose altitudes are all negative reports
                // 0.
                maxAltitude = max(maxAltitude, curPoint.altitude.toDouble())
                var float = PointF((accumulatedTotalDistance + startDistance).toFloat(), curPoint.altitude)
                if (config.isAvoidTolls) {
                    waypoints.add(float)
                }
                float = PointF((accumulatedTotalDistance + startDistance).toFloat(), curPoint.speed)
                if (config.isAvoidFerries) {
                    steps.add(float)
                }
                if (config.isOptimize) {
                    points.add(accumulatedTotalDistance + startDistance)
                }
            }

            totalDistance = accumulatedTotalDistance
            //Reuse minLat for max. altitude
            minLat = maxAltitude

            endTime = if(size > 0) (points3.first()?.time ?: 0L) else 0L
            duration = if(size > 0) (points3.last()?.time ?: 0L) else 0L
            startTime = duration - endTime
            // Elapsed time is treated as milliseconds. For example, times 1000 and 61000 give
            // startTime 60000, and with totalDistance 1200 that gives maxLat 20. totalDistance
            // excludes startDistance, although the series values include it.
            maxLat = if (startTime > 0) totalDistance / (startTime / 1000.0) else 0.0
            pointCount = size
        }
    }
}
