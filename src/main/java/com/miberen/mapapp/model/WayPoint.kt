/*
 * Models a map marker as a MapItem backed by an Android Location, exposing coordinates, altitude
 * and time through AltitudePoint, and supports writing to and restoring from a Parcel. All public
 * constructors lead to the eight-argument one. That constructor normalizes latitude and longitude
 * and sets the altitude only when hasAltitude is true. A private constructor reads a Parcel in the
 * order writeToParcel writes it. Equality compares the Location plus id, name, visibility, note
 * and index, while geoPoint builds a map point on first use and caches it.
 */
package com.miberen.mapapp.model

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import geo.AltitudePoint
import org.apache.commons.lang3.builder.EqualsBuilder
import org.apache.commons.lang3.builder.HashCodeBuilder
import app.coords.CoordFormat

/**
 * A marker on a map.
 */
open class WayPoint : MapItem, AltitudePoint, Parcelable {

    /** location of the marker */
    val location: Location

    /** An additional note */
    var note: String? = null

    /**
     * Constructors called without a zoom level store -1 here.
     */
    var zoomLevel: Int

    override val isVisible2: Boolean = true

    var index: Int = 0

    private var order = -1
    var visited = false

    /** The target of the running goto (shown with a mark in the lists). */
    var isActive = false

    /** The id of the waypoint's copy in the cloud, -1 when it has none. */
    var cloudId: Long = -1

    /** Lazily created geo point, see [geoPoint]. */
    private var geoPointCache: AGeoPoint? = null

    /**
     * When no altitude has been set, Location reports 0.0, so this returns 0 and hasAltitude is
     * false.
     */
    override val altitude: Float
        get() = location.altitude.toFloat()

    override val latitude: Double
        get() = location.latitude

    override val longitude: Double
        get() = location.longitude

    override val hasAltitude: Boolean
        get() = location.hasAltitude()

    override val time: Long
        get() = location.time

    /**
     * Delegates with id -1 and zoom level -1. It goes through the seven-argument constructor,
     * which passes hasAltitude as true, so alt is always stored.
     */
    constructor(name: String, latitude: Double, longitude: Double, alt: Double, timestamp: Long) : this(
        -1,
        name,
        latitude,
        longitude,
        alt,
        timestamp,
        -1
    )

    /**
     * Passes alt 0.0 with hasAltitude false, so the Location gets no altitude.
     */
    constructor(name: String, latitude: Double, longitude: Double, timestamp: Long) : this(
        -1,
        name,
        latitude,
        longitude,
        0.0,
        false,
        timestamp,
        -1
    )

    constructor(
        name: String,
        latitude: Double,
        longitude: Double,
        timestamp: Long,
        zoomlevel: Int
    ) : this(
        -1,
        name,
        latitude,
        longitude,
        0.0,
        false,
        timestamp,
        zoomlevel
    )

    constructor(
        id: Long,
        name: String,
        latitude: Double,
        longitude: Double,
        alt: Double,
        timestamp: Long,
        zoomlevel: Int
    ) : this(
        id,
        name,
        latitude,
        longitude,
        alt,
        true,
        timestamp,
        zoomlevel
    )

    constructor(
        id: Long,
        name: String,
        latitude: Double,
        longitude: Double,
        alt: Double,
        hasAltitude: Boolean,
        timestamp: Long,
        zoomlevel: Int
    ) : super(id, name, false) {
        location = Location("waypoint")
        // Coordinates are normalized here, while setPosition stores its values unchanged.
        location.latitude = CoordFormat.TrackDistance.normalizeLatitude(latitude)
        location.longitude = CoordFormat.TrackDistance.normalizeLongitude(longitude)
        // Skipping the assignment leaves the Location's hasAltitude() false, so alt is ignored in
        // that case.
        if (hasAltitude) {
            location.altitude = alt
        }
        location.time = timestamp

        this.zoomLevel = zoomlevel
    }

    constructor(
        id: Long,
        name: String,
        latitude: Double,
        longitude: Double,
        timestamp: Long,
        zoomlevel: Int
    ) : this(
        id,
        name,
        latitude,
        longitude,
        0.0,
        false,
        timestamp,
        zoomlevel
    )

    /**
     * Kotlin evaluates these arguments left to right: id, name, then the visibility flag. This
     * matches the first three writes in writeToParcel.
     */
    private constructor(parcel: Parcel) : super(parcel.readLong(), parcel.readString(), parcel.readInt() > 0) {
        note = parcel.readString()
        index = parcel.readInt()

        val classLoader = WayPoint::class.java.classLoader

        // A null location in the parcel becomes an empty Location with default coordinates.
        location = parcel.readParcelable(classLoader) ?: Location("")

        zoomLevel = parcel.readInt()

        // The flag written before the map tells the reader whether a map follows. A null dataMap
        // therefore stays null after the round trip.
        if (parcel.readInt() > 0) {
            val mapData: MutableMap<String, Any?> = HashMap()
            parcel.readMap(mapData, classLoader)
            dataMap = mapData
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Requires exact double equality of latitude and longitude. When ignoreTime is false, the two
     * Location times must also be equal.
     */
    private fun matchesLocation(loc: Location?, ignoreTime: Boolean): Boolean {
        if (loc == null) {
            return false
        }

        val sameLocation = location.latitude == loc.latitude && location.longitude == loc.longitude
        if (!sameLocation) {
            return false
        }

        if (ignoreTime){
            return true
        }

        return sameLocation && location.time == loc.time
    }

    fun isSameLocation(other: WayPoint?): Boolean {
        other ?: return false

        return matchesLocation(other.location, false)
    }

    open fun setAltitude(alt: Float) {
        location.altitude = alt.toDouble()
    }

    /**
     * Changes the existing Location in place. A geoPoint that was already built is not rebuilt
     * here and keeps the earlier coordinates.
     */
    fun setPosition(lat: Double, lon: Double) {
        location.latitude = lat
        location.longitude = lon
    }

    /**
     * Compares the location first, then id, name, isVisible, note and index. zoomLevel, cloudId,
     * visited, isActive and dataMap play no part.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null || other !is WayPoint) {
            return false
        }
        if (location != other.location) {
            return false
        }

        val eq = EqualsBuilder()
        eq.append(id, other.id)
        eq.append(name, other.name)
        eq.append(isVisible, other.isVisible)
        eq.append(note, other.note)
        eq.append(index, other.index)
        return eq.isEquals
    }

    /**
     * Hashes the same six values that equals compares.
     */
    override fun hashCode(): Int {
        val hc = HashCodeBuilder()
        hc.append(id)
        hc.append(location)
        hc.append(name)
        hc.append(isVisible)
        hc.append(note)
        hc.append(index)
        return hc.toHashCode()
    }

    override fun toString(): String {
        return name
    }

    /**
     * A geo point to use with a map instance.
     */
    val geoPoint: AGeoPoint
        get() {
            // Built once, on first access, from the location at that time. The name is stored
            // under the key "name" only when it is not blank.
            if (geoPointCache == null) {
                val ap = AGeoPoint(location.latitude, location.longitude)
                if (location.hasAltitude()) {
                    ap.altitude = location.altitude.toFloat()
                }
                if (!name.isBlank()) {
                    ap.putData("name", name)
                }
                geoPointCache =
                    ap
            }
            return geoPointCache as AGeoPoint
        }

    /**
     * The write order must match the private Parcel constructor: id, name, visibility, note,
     * index, location, zoom level, then the map flag and map. Fields such as isActive, visited,
     * cloudId, created, modified and readOnly are not written and return to their defaults after a
     * round trip.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(name)
        dest.writeInt(if (isVisible) 1 else 0)
        dest.writeString(note)
        dest.writeInt(index)
        dest.writeParcelable(location, 0)
        dest.writeInt(zoomLevel)
        dest.writeInt(if (dataMap != null) 1 else 0)
        if (dataMap != null) {
            // Every map value must be a type Parcel can write, or Parcel throws a RuntimeException
            // at this call.
            dest.writeMap(dataMap)
        }
    }

    companion object {

        /**
         * Exposed as a static field so that Parcel can find the creator for WayPoint.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<WayPoint> = object : Parcelable.Creator<WayPoint> {
            override fun createFromParcel(p: Parcel): WayPoint {
                return WayPoint(p)
            }

            override fun newArray(size: Int): Array<WayPoint?> {
                return arrayOfNulls<WayPoint?>(size)
            }
        }
    }
}
