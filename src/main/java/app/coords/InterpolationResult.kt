package app.coords

import com.miberen.mapapp.model.AGeoPoint

/**
 * A point on a path, as interpolated by a [PathProvider]. Each value counts only while its
 * has-flag is set.
 */
class InterpolationResult {
    private val geoPoint = AGeoPoint()

    /** Direction of the path at the point, in degrees (0 north, 90 east). */
    var bearing = 0.0
        private set

    var distance = 0.0

    /** Time (ms); setting it also sets [hasTime]. */
    var time = 0L
        set(value) {
            field = value
            hasTime = true
        }
    var hasTime = false

    var accuracy = 0.0
    var hasAccuracy = false

    var speed = 0f
    var hasSpeed = false

    /** Altitude (m); setting it also sets [hasAltitude]. */
    var altitude = 0.0
        set(value) {
            field = value
            hasAltitude = true
        }
    var hasAltitude = false

    var distanceFromStart = 0.0
    var hasDistanceFromStart = false

    /** Set once a provider has given the point its time. */
    var prepared = false

    /** Largest values over the path, to size the chart axes. */
    var maxElevation = 0.0
    var maxSpeed = 0.0
    var maxAccuracy = 0f

    fun getGeoPoint(): AGeoPoint = geoPoint

    fun setPosition(latitude: Double, longitude: Double, bearing: Double) {
        geoPoint.set(latitude, longitude)
        this.bearing = bearing
    }
}
