/*
 * Tests path geometry on small synthetic paths near the equator. LineSimplifier keeps only points
 * that bend the path more than its tolerance. PathDistanceInterpolator finds position, bearing and
 * altitude at a distance along the path, and TimeInterpolator finds position and distance at a
 * time. Expected values split segments linearly, with calc measuring the real segment lengths.
 */
package app.coords

import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.TrackPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Path maths on real distances (Location.distanceBetween), so under Robolectric.
 */
@RunWith(RobolectricTestRunner::class)
class PathMathTest {

    /**
     * Measures the segment lengths that the expected distances are built from.
     */
    private val calc = GeoCalculator()

    /** TrackPoint takes longitude first. */
    private fun tp(lat: Double, lon: Double, time: Long = 0L) = TrackPoint(lon, lat).apply { this.time = time }

    @Test
    fun simplifierDropsNearCollinearPointAndKeepsCorner() {
        // B lies about 1 m off the line A-C; C is a right-angle corner about 110 m from A-D.
        val a = tp(0.0, 0.0)
        val b = tp(0.00001, 0.001)
        val c = tp(0.0, 0.002)
        val d = tp(0.002, 0.002)
        val simplifier = LineSimplifier(LineSimplifier.VectorOps.TrackPointVectorOps(), TrackPoint(0.0, 0.0))

        // A tolerance of 25 lies between B's offset of about 1 m and C's of about 110 m, so only B
        // is dropped.
        val result = simplifier.simplify(25f, arrayListOf(a, b, c, d))

        assertEquals(listOf(a, c, d), result)
    }

    @Test
    fun distanceInterpolatorFindsPointAndAltitudeOnSecondSegment() {
        val path = listOf(
            AGeoPoint(0.0, 0.0, 100f),
            AGeoPoint(0.0, 0.001, 200f),
            AGeoPoint(0.001, 0.001, 300f),
        )
        val first = calc.distance(path[0], path[1])
        val second = calc.distance(path[1], path[2])
        val interpolator = PathDistanceInterpolator(path)
        interpolator.listener = PathDistanceInterpolator.AltitudeInterpolator()

        // Halfway along the second segment, which runs north from (0, 0.001) to (0.001, 0.001),
        // this gives latitude 0.0005, bearing 0, and altitude halfway from 200 to 300, which is
        // 250.
        val res = interpolator.interpolateAt(first + second / 2, null)

        assertEquals(0.0005, res.getGeoPoint().latitude, 1e-7)
        assertEquals(0.001, res.getGeoPoint().longitude, 1e-9)
        assertEquals(0.0, res.bearing, 1e-6)
        assertTrue(res.hasAltitude)
        assertEquals(250.0, res.altitude, 1e-3)
        assertEquals(first + second / 2, res.distance, 1e-9)
        // past the end: the last point, at the whole length
        assertEquals(first + second, interpolator.interpolateAt(first + second + 10, null).distance, 1e-6)
    }

    @Test
    fun timeInterpolatorFindsPositionTimeAndDistanceBetweenTwoPoints() {
        val p1 = tp(0.0, 0.0, time = 1_000L)
        val p2 = tp(0.0, 0.004, time = 11_000L)
        val interpolator = TimeInterpolator(listOf(p1, p2))

        // 3500 ms is 2500 of the 10000 ms between the points, a quarter, so longitude is 0.004 / 4
        // = 0.001 and the distance is a quarter of the whole.
        val res = interpolator.interpolateAt(3_500L, null)

        assertEquals(0.0, res.getGeoPoint().latitude, 1e-9)
        assertEquals(0.001, res.getGeoPoint().longitude, 1e-9)
        assertTrue(res.hasTime)
        assertEquals(3_500L, res.time)
        assertEquals(calc.distance(p1, p2) / 4, res.distanceFromStart, 0.5)
    }

    @Test(expected = IllegalArgumentException::class)
    fun pathOfOnePointIsRefused() {
        // A single point has no segment, so the constructor refuses it.
        PathDistanceInterpolator(listOf(AGeoPoint(47.0, 8.0)))
    }
}
