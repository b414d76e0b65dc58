package com.miberen.mapapp

import app.coords.GeoCalculator
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.MapItem

/**
 * Compare two objects by their distance from a reference point: points by their distance from
 * [referenceLat]/[referenceLon], or, with a [dataKey], map items (and points) by the distance
 * stored on them under that key (a Double); items without one come last.
 */
class DistanceComparator(private val dataKey: String? = null) : Comparator<Any> {

    /**
     * Set both before sorting. They default to 0,0.
     */
    var referenceLat = .0
    var referenceLon = .0

    private val calculator = GeoCalculator()

    fun compareByDistance(lhs: AGeoPoint, rhs: AGeoPoint): Int {

        val lhsDist = calculator.distanceFrom(lhs, referenceLat, referenceLon)
        val rhsDist = calculator.distanceFrom(rhs, referenceLat, referenceLon)

        // Positive when lhs is farther from the reference point.
        return lhsDist.compareTo(rhsDist)
    }

    override fun compare(lhs: Any, rhs: Any) = if (dataKey == null) {
        compareByDistance(lhs as AGeoPoint, rhs as AGeoPoint)
    } else {
        storedDistance(lhs, dataKey).compareTo(storedDistance(rhs, dataKey))
    }

    private fun storedDistance(o: Any, key: String): Double {
        val d = if (o is MapItem) o.getData(key) else (o as AGeoPoint).getData(key)
        return d as? Double ?: Double.MAX_VALUE
    }
}
