package app.coords

import geo.AltitudePoint
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Tells how close a track passes by a stop.
 */
class StopChecker {

    private companion object {
        /** WGS84 semi-major axis (m) and first eccentricity squared. */
        const val A = 6378137.0
        const val E2 = 0.00669437999014
    }

    /**
     * The distance in metres from [p] to the nearest point of the segment from [a] to [b]. The
     * points are projected onto a plane tangent to the WGS84 ellipsoid at [p], using its radii of
     * curvature there, accurate to well under a metre for segments of a few kilometres.
     */
    fun distanceToSegment(p: AltitudePoint, a: AltitudePoint, b: AltitudePoint): Double {
        val phi = Math.toRadians(p.latitude)
        val w = 1 - E2 * sin(phi) * sin(phi)
        val metresPerDegLat = Math.toRadians(A * (1 - E2) / (w * sqrt(w)))
        val metresPerDegLon = Math.toRadians(A / sqrt(w)) * cos(phi)
        // a and b relative to p, in metres east (x) and north (y).
        val ax = CoordFormat.TrackDistance.normalizeLongitude(a.longitude - p.longitude) * metresPerDegLon
        val ay = (a.latitude - p.latitude) * metresPerDegLat
        val bx = CoordFormat.TrackDistance.normalizeLongitude(b.longitude - p.longitude) * metresPerDegLon
        val by = (b.latitude - p.latitude) * metresPerDegLat
        val dx = bx - ax
        val dy = by - ay
        val lengthSq = dx * dx + dy * dy
        // The share of the segment where the perpendicular from p meets it, clamped to the ends.
        val t = if (lengthSq == 0.0) 0.0 else (-(ax * dx + ay * dy) / lengthSq).coerceIn(0.0, 1.0)
        val x = ax + t * dx
        val y = ay + t * dy
        return sqrt(x * x + y * y)
    }
}
