package data

/**
 * Elevations along a path.
 */
interface ElevationDataSet {
    /** The elevation (m) at the given distance (m) from the start of the path. */
    fun getElevationAt(distance: Double): Double
}
