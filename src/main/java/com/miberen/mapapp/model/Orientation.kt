/*
 * Holds a mutable orientation value, an integer accuracy and the source the value came from, and
 * writes all three to an Android Parcel and reads them back in a fixed order. The setters return
 * the same instance so calls can be chained, and setFrom copies another instance through setAll.
 */
package com.miberen.mapapp.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import res.CommonStrings

/**
 * Holds the information about the current orientation.
 */
open class Orientation : Parcelable {

    open var orientation = 0F

    var accuracy = 0

    var source: Source = Source.MAG_SENSOR
        private set

    constructor()

    constructor(orientation: Float, accuracy: Int, source: Source) {
        setAll(orientation, source, accuracy)
    }

    constructor(p: Parcel) {
        orientation = p.readFloat()
        accuracy = p.readInt()
        // The source is written with writeSerializable, so it is read back with readSerializable
        // and cast; the order float, int, source must match writeToParcel.
        source = p.readSerializable() as Source
    }

    constructor(source: Source) {
        this.source = source
    }

    fun getSourceLabel(ctx: Context): String {
        // Only MAG_SENSOR gets a localized label; every other source, which here is just
        // GPS_DELTA, shows the literal text GPS.
        val label: String = when (source) {
            Source.MAG_SENSOR -> ctx.getString(CommonStrings.magneticSensor)
            else -> "GPS"
        }

        return label
    }

    /**
     * Sets the orientation and its accuracy.
     * @param o The orientation.
     * @param a The accuracy value.
     * @return self
     */
    fun update(o: Float, a: Int): Orientation {
        this.orientation = o
        this.accuracy = a
        return this
    }

    /**
     * The parameters come in the order orientation, source, accuracy, unlike the secondary
     * constructor, which takes accuracy before source.
     */
    fun setAll(o: Float, s: Source, a: Int): Orientation {
        orientation = o
        source = s
        accuracy = a
        return this
    }

    fun setFrom(other: Orientation): Orientation {
        return setAll(other.orientation, other.source, other.accuracy)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeFloat(orientation)
        dest.writeInt(accuracy)
        dest.writeSerializable(source)
    }

    enum class Source {
        MAG_SENSOR,
        GPS_DELTA
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Orientation> = object : Parcelable.Creator<Orientation> {
            override fun createFromParcel(source: Parcel): Orientation {
                return Orientation(source)
            }

            override fun newArray(size: Int): Array<Orientation?> {
                return arrayOfNulls(size)
            }
        }
    }
}
