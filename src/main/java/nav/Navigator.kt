package nav

import android.content.Context
import android.location.Location
import app.coords.GeoCalculator
import com.miberen.navigation.NavigationUpdateInfo
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Turn-by-turn navigation along a [NavRoute]. Each fix is placed on the route's path, at its
 * nearest point ahead of the last place (the whole path is searched only when nothing ahead lies
 * within [OFF_ROUTE_DISTANCE], so a path that runs back on itself is followed in its order). From
 * there come the distance left, the next instruction and whether the fix is off the route. Each
 * instruction is announced once, when it lies [ANNOUNCE_DISTANCE] or less ahead.
 */
class Navigator(private val navRoute: NavRoute) {

    private val points = navRoute.points

    private val calculator = GeoCalculator()

    /** The distance (m) along the path from its start to each of its points. */
    private val along = DoubleArray(points.size)

    /** The path segment the last fix was placed on. */
    private var segment = 0

    /** A fix placed on the path: on [segment], [along] metres from the start, [distance] metres off it. */
    private class Placement(val segment: Int, val along: Double, val distance: Double)

    init {
        for (i in 1 until points.size) along[i] = along[i - 1] + calculator.distance(points[i - 1], points[i])
    }

    /** Navigation's state at [location]; null for a route without points. */
    fun update(ctx: Context, location: Location): NavigationUpdateInfo? {
        if (points.isEmpty()) return null
        val ahead = place(location, segment)
        val placed = if (ahead.distance <= OFF_ROUTE_DISTANCE) ahead else place(location, 0)
        segment = placed.segment
        val offRoute = placed.distance > OFF_ROUTE_DISTANCE
        val remaining = max(0.0, along.last() - placed.along)

        // Instructions come in the path's order: the next is the first whose point is not passed.
        val next = navRoute.instructions.firstOrNull { it.segmentIndex >= 0 && alongAt(it.segmentIndex) >= placed.along }
        val toNext = next?.let { alongAt(it.segmentIndex) - placed.along } ?: 0.0
        var voice: String? = null
        if (next != null && !offRoute && !next.announced && toNext <= ANNOUNCE_DISTANCE) {
            next.announced = true
            voice = next.text ?: next.turnType.getLabel(ctx)
        }
        return NavigationUpdateInfo.obtain(remaining, toNext, next, !offRoute && remaining <= ARRIVAL_DISTANCE, offRoute, voice)
    }

    private fun alongAt(index: Int) = along[min(index, points.size - 1)]

    /**
     * The nearest place to [location] on the segments from [fromSegment] on, in a plane tangent
     * at the fix (metres east and north of it).
     */
    private fun place(location: Location, fromSegment: Int): Placement {
        val metresPerDegLon = METRES_PER_DEGREE * cos(Math.toRadians(location.latitude))
        var best = Placement(0, 0.0, calculator.distanceFrom(points[0], location.latitude, location.longitude))
        for (i in fromSegment until points.size - 1) {
            val ax = (points[i].longitude - location.longitude) * metresPerDegLon
            val ay = (points[i].latitude - location.latitude) * METRES_PER_DEGREE
            val dx = (points[i + 1].longitude - location.longitude) * metresPerDegLon - ax
            val dy = (points[i + 1].latitude - location.latitude) * METRES_PER_DEGREE - ay
            val lengthSq = dx * dx + dy * dy
            // The share of the segment where the perpendicular from the fix meets it, kept on it.
            val t = if (lengthSq == 0.0) 0.0 else (-(ax * dx + ay * dy) / lengthSq).coerceIn(0.0, 1.0)
            val x = ax + t * dx
            val y = ay + t * dy
            val distance = sqrt(x * x + y * y)
            if (i == fromSegment || distance < best.distance) {
                best = Placement(i, along[i] + t * (along[i + 1] - along[i]), distance)
            }
        }
        return best
    }

    private companion object {
        const val METRES_PER_DEGREE = 111_320.0

        /** Farther (m) from the path, a fix is off the route. */
        const val OFF_ROUTE_DISTANCE = 50.0

        /** Within this distance (m) of the end along the route, the destination is reached. */
        const val ARRIVAL_DISTANCE = 20.0

        /** An instruction this near (m) ahead is announced. */
        const val ANNOUNCE_DISTANCE = 100.0
    }
}
