package app.coords

import android.location.Location

/**
 * Formats WGS84 coordinates in a coordinate system of its own.
 */
abstract class CoordinateConverter {
    abstract fun format(lat: Double, lon: Double): String
}

/**
 * Formats a [Location]'s position.
 */
interface LocationFormatter {
    fun formatLocation(loc: Location): String
}
