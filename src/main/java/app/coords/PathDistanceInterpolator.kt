package app.coords

import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.TrackPoint
import data.ElevationDataSet
import geo.AltitudePoint
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Interpolate coordinates on a path by a passed distance from the start.
 *
 */
class PathDistanceInterpolator(private val path: List<AltitudePoint>) : PathProvider() {

    /**
     * Computed once at construction by calc.pathLength.
     */
    val totalLength: Double //path length
    private val calc = GeoCalculator()

    interface ExtraInterpolator {
        fun interpolateExtra(
            interpolGP: AGeoPoint,
            pre: AltitudePoint,
            cur: AltitudePoint,
            fraction: Double,
            distance: Double
        ): Double
    }

    class ElevationInterpolator(private val elevationDataSet: ElevationDataSet) : ExtraInterpolator {
        override fun interpolateExtra(
            interpolGP: AGeoPoint,
            pre: AltitudePoint,
            cur: AltitudePoint,
            fraction: Double,
            distance: Double
        ): Double {
            // Only the distance along the path is used; the points and fraction are ignored.
            return elevationDataSet.getElevationAt(distance)
        }
    }

    class AltitudeInterpolator : ExtraInterpolator {
        override fun interpolateExtra(
            interpolGP: AGeoPoint,
            pre: AltitudePoint,
            cur: AltitudePoint,
            fraction: Double,
            distance: Double
        ): Double {
            // Linear blend: altitudes 100 and 140 at fraction 0.25 give 110. Returns 0.0 if either
            // end has no altitude.
            return if (pre.hasAltitude && cur.hasAltitude) pre.altitude + (cur.altitude - pre.altitude) * fraction else 0.0
        }
    }

    init {
        require(path.size >= 2) { "path must not be null and have more than one point" }
        totalLength = calc.pathLength(path)
    }

    private fun interpolateList(
        list: List<AltitudePoint>,
        totalLength: Double,
        distance: Double,
        result: InterpolationResult?
    ): InterpolationResult {
        val res = result ?: InterpolationResult()

        //if distance = 0 return first point in list
        if (distance == 0.0) {
            if (list.isNotEmpty()) {
                addPoint(res, list[0], 0.0)
            }

            return res
        }

        val numPoints = list.size
        //if distance is bigger than total list length -> return last point in list
        if (distance >= totalLength) {
            addPoint(res, list[numPoints - 1], totalLength)
            return res
        }

        //find points to interpolate between
        var idx = 1
        var dist = 0.0
        var lastSegment = 0.0
        // Walk the segments until the running sum reaches distance; lastSegment then holds the
        // length of that segment.
        while (idx < numPoints) {
            val p1 = list[idx - 1]
            val p2 = list[idx]

            lastSegment = calc.distance(p1, p2)
            dist += lastSegment

            if (dist >= distance) break //found
            idx++
        }

        // If the loop ends without a break, idx equals numPoints; clamping keeps list[idx] in
        // range.
        idx = min(idx, numPoints - 1)

        //the distance into the found segment
        val fraction = distance - (dist - lastSegment)

        val p1 = list[idx - 1]
        val p2 = list[idx]


        // Share of the found segment. Segments 100 and 50 with distance 120 give fraction 20 and
        // size 0.4.
        val size = fraction / lastSegment

        // Latitude is passed as x and longitude as y.
        setInterpolatedPosition(p1.latitude, p1.longitude, p2.latitude, p2.longitude, size, res)
        res.distance = distance

        if (p1.hasTime && p2.hasTime) {
            val pointTime = p1.time + ((p2.time - p1.time) * size).toLong()
            prepare(res, pointTime)
        } else {
            res.hasTime = false
        }

        // p2 is cast to TrackPoint whenever p1 is one, so a mixed list throws ClassCastException
        // here.
        if (finished && p1 is TrackPoint) {
            val startAccuracy = p1.accuracy
            val cf = startAccuracy + ((p2 as TrackPoint).accuracy - startAccuracy) * size
            res.accuracy = cf
            res.hasAccuracy = true
        } else {
            res.hasAccuracy = false
        }

        // Only p1 is checked for a speed.
        if (enabled && p1 is TrackPoint && p1.hasSpeed()) {
            val startSpeed = p1.speed
            val speed = (startSpeed + ((p2 as TrackPoint).speed - startSpeed) * size).toFloat()
            res.speed = speed
            res.hasSpeed = true
        } else {
            res.hasSpeed = false
        }

        // Without a listener, altitude is flagged as missing even if the points carry one.
        if (listener != null) {
            res.altitude = listener!!.interpolateExtra(res.getGeoPoint(), p1, p2, size, distance)
            res.hasAltitude = true
        } else {
            res.hasAltitude = false
        }

        return res
    }

    private fun setInterpolatedPosition(
        x1: Double,
        y1: Double,
        x2: Double,
        y2: Double,
        fraction: Double,
        result: InterpolationResult
    ) {
        // len * cos(ang) equals x2 - x1, so the position is plain linear interpolation in degrees.
        // ang is 0 when moving north (latitude up) and 90 when moving east.
        val len = sqrt((x1 - x2).pow(2.0) + (y1 - y2).pow(2.0))
        val ang = atan2(y2 - y1, x2 - x1)
        val deltaX = len * fraction * cos(ang)
        val deltaY = len * fraction * sin(ang)
        // angle converted from radians to degrees
        result.setPosition(x1 + deltaX, y1 + deltaY, ang * 57.29577951308232)
    }

    /**
     * Time and altitude are set only when the point carries them; a reused result otherwise keeps
     * its earlier values.
     */
    private fun addPoint(result: InterpolationResult, p: AltitudePoint, distance: Double) {
        result.getGeoPoint().set(p)
        result.distance = distance

        if (p.hasTime) {
            prepare(result, p.time)
        }

        if (p.hasAltitude) {
            result.altitude = p.altitude.toDouble()
        }
    }

    override fun getPointOnPath(o: Any, result: InterpolationResult?): InterpolationResult {
        // o must be a Number, otherwise the cast throws.
        return interpolateAt((o as Number).toDouble(), result)
    }

    /**
     * Returns the point on the path at the given distance from the start, or the last point if
     * `distance` is greater than the path length.
     *
     * @param distance Distance from the start of the path.
     * @param result [InterpolationResult] instance that receives the result.
     * If `null` instance will be created and returned.
     * @return [InterpolationResult] instance that receives the result.
     */
    fun interpolateAt(distance: Double, result: InterpolationResult?): InterpolationResult {
        return interpolateList(path, totalLength, distance, result)
    }
}
