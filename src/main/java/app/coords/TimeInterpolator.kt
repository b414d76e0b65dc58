/*
 * Returns the position on a recorded track at a given time. It walks the points, summing segment
 * durations until the target time falls inside a segment. Position, time, accuracy, speed and an
 * extra value are then interpolated by the fraction of that segment. The constructor takes length
 * and start and end times from the first and last points once, and interpolateAt uses them for
 * clamping. Accuracy, speed and the extra value depend on the finished, enabled and listener
 * members inherited from PathProvider, and prepare receives the interpolated time.
 */
package app.coords

import com.miberen.mapapp.model.TrackPoint
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Interpolate coordinates on a path by giving a time.
 *
 */
class TimeInterpolator(private val path: List<TrackPoint>) : PathProvider() {

    val totalLength: Double //path length
    val startTime: Long
    val endTime: Long
    // Total time of the path
    val duration: Long
    private val calc = GeoCalculator()

    init {
        require(path.size >= 2) { "path must not be null and have more than one point" }

        totalLength = calc.pathLength(path)
        startTime = path[0].time
        endTime = path[path.size - 1].time
        // Duration comes only from the first and last point times, regardless of the points in
        // between.
        duration = endTime - startTime
    }

    private fun interpolateList(
        list: List<TrackPoint>, time: Long, result: InterpolationResult?
    ): InterpolationResult {
        val res = result ?: InterpolationResult()

        if (time <= startTime) {
            if (list.isNotEmpty()) {
                addPoint(res, list[0], 0.0)
                res.distanceFromStart = 0.0
                res.hasDistanceFromStart = true
            }

            return res
        }

        val numPoints = list.size

        // The last point is copied with a distance of 0.0, while distanceFromStart receives
        // totalLength.
        if (time >= endTime) {
            addPoint(res, list[numPoints - 1], 0.0)
            res.distanceFromStart = totalLength
            res.hasDistanceFromStart = true

            return res
        }

        var idx = 1
        var dist = 0.0
        var t = startTime
        var lastSegmentTime = 0L

        while (idx < numPoints) {
            val p1 = list[idx - 1]
            val p2 = list[idx]

            lastSegmentTime = timeBetween(p1, p2)
            t += lastSegmentTime

            // The loop breaks before adding this segment's length, so dist is the distance to p1,
            // the start of the segment that contains time.
            if (t >= time) break //found the two points

            dist += calc.distance(p1, p2)

            idx++
        }

        // Time elapsed inside the segment: p1.time 1000, p2.time 3000 and time 1500 give fraction
        // 500 and size 0.25.
        val fraction = time - (t - lastSegmentTime)

        val p1 = list[idx - 1]
        val p2 = list[idx]

        val size = fraction / lastSegmentTime.toDouble()

        setInterpolatedPosition(p1.latitude, p1.longitude, p2.latitude, p2.longitude, size, res)

        // Adds the straight distance from p1 to the interpolated point, so distanceFromStart grows
        // within the segment.
        val distFromStart = dist + calc.distance(p1, res.getGeoPoint())
        res.distanceFromStart = distFromStart
        res.hasDistanceFromStart = true

        // Recomputed from the point times, so with times 1000 and 3000 and size 0.25 it gives
        // 1500.
        val pointTime = p1.time + ((p2.time - p1.time) * size).toLong()
        prepare(res, pointTime)

        if (finished) {
            val startAccuracy = p1.accuracy
            val cf = startAccuracy + (p2.accuracy - startAccuracy) * size
            res.accuracy = cf
            res.hasAccuracy = true
        } else {
            res.hasAccuracy = false
        }

        // Interpolated only when p1 reports a speed; p2's speed is read as is.
        if (enabled && p1.hasSpeed()) {
            val startSpeed = p1.speed
            val speed = (startSpeed + (p2.speed - startSpeed) * size).toFloat()
            res.speed = speed
            res.hasSpeed = true
        } else {
            res.hasSpeed = false
        }

        if (listener != null) {
            // receives the distance up to the start of the current segment
            res.altitude = listener!!.interpolateExtra(res.getGeoPoint(), p1, p2, size, dist)
            res.hasAltitude = true
        } else {
            res.hasAltitude = false
        }

        return res
    }

    private fun setInterpolatedPosition(
        x1: Double, y1: Double,
        x2: Double, y2: Double,
        fraction: Double, result: InterpolationResult
    ) {
        // len × cos(ang) equals x2 − x1 and len × sin(ang) equals y2 − y1, so the position is a
        // linear interpolation of latitude and longitude. ang is the direction from p1 to p2,
        // measured from the latitude axis.
        val len = sqrt((x1 - x2).pow(2.0) + (y1 - y2).pow(2.0))
        val ang = atan2(y2 - y1, x2 - x1)
        val deltaX = len * fraction * cos(ang)
        val deltaY = len * fraction * sin(ang)

        // angle converted from radians to degrees
        result.setPosition(x1 + deltaX, y1 + deltaY, ang * 57.29577951308232)
    }

    private fun timeBetween(p1: TrackPoint, p2: TrackPoint): Long {
        return p2.time - p1.time
    }

    private fun addPoint(result: InterpolationResult, p: TrackPoint, distance: Double) {
        result.getGeoPoint().set(p)
        result.distance = distance
        // Calls prepare unconditionally, since every point on this path is read for its time.
        prepare(result, p.time)

        if (p.hasAltitude) {
            result.altitude = p.altitude.toDouble()
        }
    }

    override fun getPointOnPath(o: Any, result: InterpolationResult?): InterpolationResult {
        // The argument must be a Number; toLong drops any fractional part.
        return interpolateAt((o as Number).toLong(), result)
    }

    /**
     * Returns the point on the path for the given point in time.
     *
     * @param time Time to interpolate for.
     * @param result [InterpolationResult] instance that receives the result.
     * If `null` instance will be created and returned.
     * @return [InterpolationResult] instance that receives the result.
     */
    fun interpolateAt(time: Long, result: InterpolationResult?): InterpolationResult {
        return interpolateList(path, time, result)
    }
}
