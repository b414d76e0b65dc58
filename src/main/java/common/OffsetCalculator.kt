package common

import app.coords.Geodesy
import com.miberen.mapapp.model.AGeoPoint

/**
 * Places points beside a line: at a distance to the left and the right of a point.
 */
class OffsetCalculator {

    /** The two points beside a point of a line. */
    class Segment(val left: AGeoPoint, val right: AGeoPoint)

    private val calc = Geodesy.GeodesicCalc()

    /**
     * The points [distance] metres from [point] towards [bearing] (degrees, the right side of a
     * line whose direction is [bearing] - 90) and towards the opposite direction (the left side).
     */
    fun offset(point: AGeoPoint, distance: Double, bearing: Double): Segment {
        val right = AGeoPoint()
        calc.destinationPoint(point, distance, bearing, right)
        val left = AGeoPoint()
        calc.destinationPoint(point, distance, bearing + 180, left)
        return Segment(left, right)
    }
}
