/*
 * A mutable WGS84 point that extends LatLonPoint with altitude, time and a lazily created map of
 * extras, and also serves as a 2D vector for dot products, differences and scaling. Copying with
 * set and passing it as a Parcelable both carry position, altitude flag and time. Through a
 * Parcel, only extras with String values survive. Equality, hashing and ordering use latitude and
 * longitude only.
 */
package com.miberen.mapapp.model

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import geo.AltitudePoint
import geo.LatLonPoint

/**
 * A point on the map (WGS84 degrees), with an optional altitude, time and named extra data.
 * Also a 2D vector (latitude, longitude) for line maths.
 */
open class AGeoPoint(latitude: Double = 0.0, longitude: Double = 0.0) :
    LatLonPoint(latitude, longitude), AltitudePoint, Parcelable, Comparable<AGeoPoint> {

    /**
     * Setting any altitude, 0f included, marks the point as having one.
     */
    override var altitude: Float = 0f
        set(value) {
            field = value
            hasAltitude = true
        }
    override var hasAltitude: Boolean = false
    override var time: Long = 0

    private var extras: MutableMap<String, Any?>? = null

    constructor(latitude: Double, longitude: Double, altitude: Float) : this(latitude, longitude) {
        this.altitude = altitude
    }

    constructor(other: AltitudePoint) : this() {
        set(other)
    }

    override fun set(lat: Double, lon: Double): AGeoPoint {
        latitude = lat
        longitude = lon
        return this
    }

    /** Copies position, altitude and time (and the extras of another AGeoPoint). */
    fun set(other: AltitudePoint): AGeoPoint {
        latitude = other.latitude
        longitude = other.longitude
        // The altitude setter sets hasAltitude to true, so the next line must come after it to
        // restore the other point's flag.
        altitude = other.altitude
        hasAltitude = other.hasAltitude
        time = other.time
        // The extras map is copied, but the values in it are shared with the other point.
        if (other is AGeoPoint) extras = other.extras?.toMutableMap()
        return this
    }

    fun putData(key: String, value: Any?) {
        // The map is created on the first put, so points without extras carry none.
        val map = extras ?: HashMap<String, Any?>().also { extras = it }
        map[key] = value
    }

    fun getData(key: String): Any? = extras?.get(key)

    /** Wraps the longitude into [-180, 180] and clamps the latitude to [-90, 90]. */
    fun normalize(): AGeoPoint {
        latitude = latitude.coerceIn(-90.0, 90.0)
        // Example: 190 becomes (370 % 360 + 360) % 360 - 180 = -170, -190 becomes 170, and 180
        // becomes -180.
        longitude = ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0
        return this
    }

    fun dot(o: AGeoPoint) = latitude * o.latitude + longitude * o.longitude

    /**
     * The result has no altitude, time or extras.
     */
    open fun subtract(o: AGeoPoint): AGeoPoint = AGeoPoint(latitude - o.latitude, longitude - o.longitude)

    open fun scale(s: Double): AGeoPoint = AGeoPoint(latitude * s, longitude * s)

    override fun compareTo(other: AGeoPoint): Int =
        compareValuesBy(this, other, { it.latitude }, { it.longitude })

    /**
     * Altitude, time and extras are ignored, which keeps equals in line with hashCode and
     * compareTo.
     */
    override fun equals(other: Any?) =
        other is AGeoPoint && other.latitude == latitude && other.longitude == longitude

    override fun hashCode() = 31 * latitude.hashCode() + longitude.hashCode()

    override fun toString() = "$latitude, $longitude"

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
        dest.writeFloat(altitude)
        dest.writeInt(if (hasAltitude) 1 else 0)
        dest.writeLong(time)
        // Extras that are not Strings are dropped here and do not come back through CREATOR.
        val strings = extras?.filterValues { it is String }
        dest.writeInt(strings?.size ?: 0)
        strings?.forEach { (k, v) -> dest.writeString(k); dest.writeString(v as String) }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<AGeoPoint> {
            override fun createFromParcel(src: Parcel) = AGeoPoint(src.readDouble(), src.readDouble()).apply {
                // This setter marks hasAltitude as true, and the next line then replaces that with
                // the stored flag.
                altitude = src.readFloat()
                hasAltitude = src.readInt() == 1
                time = src.readLong()
                repeat(src.readInt()) { putData(src.readString()!!, src.readString()) }
            }

            override fun newArray(size: Int) = arrayOfNulls<AGeoPoint>(size)
        }

        /** Microdegrees (as stored in preferences) to degrees. */
        @JvmStatic
        fun e6ToDegrees(e6: Int) = e6 / 1E6

        @JvmStatic
        fun fromLocation(loc: Location) = AGeoPoint(loc.latitude, loc.longitude).apply {
            // Altitude is set only when the location has one, so hasAltitude stays false
            // otherwise.
            if (loc.hasAltitude()) altitude = loc.altitude.toFloat()
            time = loc.time
        }
    }
}
