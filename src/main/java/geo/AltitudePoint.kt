package geo

/**
 * A geographic point (WGS84 degrees) with an optional altitude (metres) and time (ms, 0 = none).
 */
interface AltitudePoint {
    val latitude: Double
    val longitude: Double
    val altitude: Float
    val hasAltitude: Boolean
    val time: Long

    val hasTime: Boolean
        get() = time != 0L

    /** Whether the point is shown on the map. */
    val isVisible2: Boolean
        get() = true
}
