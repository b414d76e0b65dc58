package com.miberen.mapapp

import android.content.Context
import com.miberen.mapapp.model.AGeoPoint
import app.coords.Geodesy
import common.OffsetCalculator
import overlays.PointOverlay
import overlays.PolylineOverlay
import overlays.RouteOverlay

/**
 * Routing helper, that creates additional overlays based on a route's points.
 */
class RoutingHelper(private val context: Context) {

    companion object {
        /**
         * Shared by all instances, so IDs keep rising across helpers.
         */
        private var counter = 0L

        fun nextId(): Long {
            // Returns the current value and then increments it: the first call gives 0, the next
            // 1.
            return counter.also { counter++ }
        }
    }

    private val geoCalculator = Geodesy.GeodesicCalc()
    private val offsetCalculator: OffsetCalculator = OffsetCalculator()

    /**
     * Create an overlay with line segments aligned parallel to the route.
     *
     * @param points All the route's points.
     * @param startIndex Start point index.
     * @param endIndex End point index.
     */
    fun createSectionOverlay(
        points: ArrayList<AGeoPoint>,
        startIndex: Int,
        endIndex: Int
    ): RouteOverlay {
        // A one-point range gets a point marker of size 15.0 instead of an outline.
        if (startIndex == endIndex) {
            val overlay = PointOverlay(context, nextId(), points[startIndex], 15.0)
            return overlay
        } else {

            val leftArray = ArrayList<AGeoPoint>()
            val rightArray = ArrayList<AGeoPoint>()

            val overlay = PolylineOverlay(context, nextId())
            // Requires startIndex below endIndex and endIndex inside points.
            for (i in startIndex..endIndex) {
                val current = points[i]
                val next = if (i < endIndex) points[i + 1] else current
                // The first route point has no predecessor, so it is paired with itself.
                val prev = if (i > 0) points[i - 1] else current

                val inGeodetic = geoCalculator.inverse(prev, current)
                val outGeodetic = geoCalculator.inverse(current, next)

                // Averaging the incoming and outgoing bearings and adding 90 points across the
                // route: 10 and 30 give 20 + 90 = 110.
                val inBearing = if (i > 0) inGeodetic.endBearing else outGeodetic.startBearing
                val outBearing = if (i < endIndex) outGeodetic.startBearing else inBearing
                val turn = ((outBearing - inBearing) % 360 + 540) % 360 - 180
                val bearing = inBearing + turn / 2 + 90
                // Each point is offset 15.0 to both sides, one point for each edge.
                val segment = offsetCalculator.offset(current, 15.0, bearing)
                leftArray.add(segment.left)
                rightArray.add(segment.right)
            }
            // right side is appended backwards so the points form a closed outline
            rightArray.reverse()
            // With three points the outline runs L0, L1, L2, R2, R1, R0.
            leftArray.addAll(rightArray)
            for (point in leftArray) {
                overlay.addPoint(point)
            }
            return overlay
        }
    }
}
