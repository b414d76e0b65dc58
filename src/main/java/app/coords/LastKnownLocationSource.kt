package app.coords

import android.content.Context
import android.location.Location
import android.location.LocationManager
import geo.AltitudePoint

/**
 * The device's last known location, and [Location]s made from points.
 */
object LastKnownLocationSource {

    /**
     * The newest of the last known locations of all enabled providers; null when none has one or
     * the location permission is missing.
     */
    fun getLastKnownLocation(ctx: Context): Location? {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var newest: Location? = null
        for (provider in lm.getProviders(true)) {
            val loc = try {
                lm.getLastKnownLocation(provider)
            } catch (e: SecurityException) {
                null
            } ?: continue
            if (newest == null || loc.time > newest.time) newest = loc
        }
        return newest
    }

    /** A [Location] at [point], with its altitude and time where the point has them. */
    fun toLocation(point: AltitudePoint): Location = Location("").apply {
        latitude = point.latitude
        longitude = point.longitude
        if (point.hasAltitude) altitude = point.altitude.toDouble()
        if (point.hasTime) time = point.time
    }
}
