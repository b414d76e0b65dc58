package com.miberen.mapapp

import android.location.Location
import app.coords.GeoCalculator
import com.miberen.mapapp.model.AGeoPoint

/**
 * Follows a route point by point: the first point is the target until a fix comes within
 * [REACH_DISTANCE] of it, then the next one, until the last is reached.
 */
class RouteTracker(private val points: ArrayList<AGeoPoint>) {

    private val calculator = GeoCalculator()

    private var index = 0

    private val totalLength = calculator.pathLength(points)

    /** The point to reach next; null once the route is finished. */
    fun getTarget(): AGeoPoint? = points.getOrNull(index)

    /** Whether [location] reached the target; the next point then becomes the target. */
    fun hasReachedTarget(location: Location): Boolean {
        val target = getTarget() ?: return false
        if (calculator.distanceFrom(target, location.latitude, location.longitude) > REACH_DISTANCE) return false
        index++
        return true
    }

    /** Whether the last point was reached. */
    fun isFinished(): Boolean = index >= points.size

    /** The length (m) of the route from the target to its last point. */
    fun getRemainingDistanceFromTarget(): Double =
        if (index >= points.size) 0.0 else calculator.pathLength(points.subList(index, points.size))

    /** The length (m) of the whole route. */
    fun getTotalLength(): Double = totalLength

    /** The label of the target point, if it has one. */
    fun getName(): String? = getTarget()?.getData("label") as String?

    private companion object {
        /** How near (m) a fix must come to a point to reach it. */
        const val REACH_DISTANCE = 20.0
    }
}
