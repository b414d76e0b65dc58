package geo

/**
 * A mutable latitude/longitude pair (WGS84 degrees), filled by converters.
 */
open class LatLonPoint(var latitude: Double = 0.0, var longitude: Double = 0.0) {

    open fun set(lat: Double, lon: Double): LatLonPoint {
        latitude = lat
        longitude = lon
        return this
    }

    override fun toString() = "$latitude, $longitude"
}
