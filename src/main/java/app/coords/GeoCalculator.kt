package app.coords

import android.location.Location
import geo.AltitudePoint

/**
 * Distances (metres) and bearings (degrees from north) on the WGS84 ellipsoid.
 */
class GeoCalculator {
    private val results = FloatArray(2)

    fun distance(a: AltitudePoint, b: AltitudePoint) = distance(a.latitude, a.longitude, b.latitude, b.longitude)

    fun distanceFrom(p: AltitudePoint, lat: Double, lon: Double) = distance(p.latitude, p.longitude, lat, lon)

    fun distanceTo(from: Location, to: Location) = from.distanceTo(to).toDouble()

    fun bearingTo(from: Location, to: Location) = from.bearingTo(to).toDouble()

    /** The initial bearing from a to b. */
    fun bearing(a: AltitudePoint, b: AltitudePoint): Double = synchronized(results) {
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, results)
        results[1].toDouble()
    }

    /** The length of the path through the points in their order. */
    fun pathLength(points: List<AltitudePoint>): Double {
        var sum = 0.0
        for (i in 1 until points.size) sum += distance(points[i - 1], points[i])
        return sum
    }

    private fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double = synchronized(results) {
        Location.distanceBetween(lat1, lon1, lat2, lon2, results)
        results[0].toDouble()
    }
}
