/*
 * Reorders points into a path by greedy nearest-neighbour growth from both ends. The first point
 * seeds head and the last seeds tail, and the middle points are then taken alternately by head's
 * last point and tail's first point, each time choosing the nearest remaining point. For
 * A,B,C,D,E, the nearest to A is appended to head, the nearest to E is prepended to tail, then
 * head takes the last one, and head followed by tail is returned.
 */
package com.miberen.mapapp

import app.coords.GeoCalculator
import com.miberen.mapapp.model.AGeoPoint

class PointSimplifier {

    private val remaining = ArrayList<AGeoPoint>()
    private val head = ArrayList<AGeoPoint>()
    private val tail = ArrayList<AGeoPoint>()

    private val distanceCalc = GeoCalculator()

    private fun closestPoint(pt: AGeoPoint): AGeoPoint? {
        var shortestDist = Double.MAX_VALUE
        var closestPoint: AGeoPoint? = null
        for (testPoint in remaining) {
            val dist = distanceCalc.distance(testPoint, pt)
            if (dist < shortestDist) {
                shortestDist = dist
                closestPoint = testPoint
            }
        }
        return closestPoint
    }

    fun simplify(points: ArrayList<AGeoPoint>?): ArrayList<AGeoPoint> {
        // Lists of two or fewer points are returned as the same instance, not a copy.
        if (points != null && points.size <= 2) return points

        val numPoints = points!!.size
        head.clear()
        tail.clear()
        head.add(points[0])
        tail.add(points[numPoints - 1])

        for (i in 1 until numPoints - 1)
            remaining.add(points[i])

        while (remaining.size > 0) {
            val testPoint = head[head.size - 1]
            var closestPoint: AGeoPoint = closestPoint(testPoint)!!
            head.add(closestPoint)
            remaining.remove(closestPoint)

            if (remaining.size <= 0) break

            val testPoint2 = tail[0]
            closestPoint = closestPoint(testPoint2)!!
            tail.add(0, closestPoint)
            remaining.remove(closestPoint)
        }
        head.addAll(tail)
        return ArrayList(head)
    }
}
