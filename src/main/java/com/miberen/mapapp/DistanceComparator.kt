package com.miberen.mapapp

import app.coords.GeoCalculator
import com.miberen.mapapp.model.AGeoPoint
import kotlin.math.max

/**
 * Compare two objects by their distance from a reference point
 */
class DistanceComparator : Comparator<AGeoPoint> {

    /**
     * Set both before sorting. They default to 0,0.
     */
    var referenceLat = .0
    var referenceLon = .0

    private val calculator = GeoCalculator()

    fun compareByDistance(lhs: AGeoPoint, rhs: AGeoPoint): Int {

        val lhsDist = calculator.distanceFrom(lhs, referenceLat, referenceLon)
        val rhsDist = calculator.distanceFrom(rhs, referenceLat, referenceLon)

        // Only the sign matters: positive when lhs is farther from the reference point. The
        // magnitude is the larger distance truncated to Int.
        val dist = max(lhsDist, rhsDist).toInt()
        return if (lhsDist > rhsDist) dist else -dist
    }

    override fun compare(lhs: AGeoPoint, rhs: AGeoPoint) = compareByDistance(lhs, rhs)
}
