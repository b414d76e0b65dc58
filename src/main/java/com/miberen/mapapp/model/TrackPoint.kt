package com.miberen.mapapp.model

/**
 * A recorded GPS sample of a track: position, and where known altitude, time, speed (m/s) and
 * accuracy (m).
 */
open class TrackPoint(longitude: Double, latitude: Double) : AGeoPoint(latitude, longitude) {

    var speed: Float = Float.NaN
    var accuracy: Float = Float.NaN

    /** A position on the globe (a point not filled in yet holds NaN or lies outside). */
    val isValid: Boolean
        get() = latitude in -90.0..90.0 && longitude in -180.0..180.0

    fun hasSpeed() = !speed.isNaN()

    fun hasAccuracy() = !accuracy.isNaN()

    override fun subtract(o: AGeoPoint) = TrackPoint(longitude - o.longitude, latitude - o.latitude)

    override fun scale(s: Double) = TrackPoint(longitude * s, latitude * s)
}
