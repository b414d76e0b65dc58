/*
 * Pairs an elevation value with the source it came from, and writes both to an Android Parcel and
 * reads them back: the value as a double, then the source as its enum ordinal.
 */
package com.miberen.mapapp.model

import android.os.Parcel
import android.os.Parcelable

class Elevation(private val elevation: Double, private val source: Source) : Parcelable {

    companion object CREATOR : Parcelable.Creator<Elevation> {
        override fun createFromParcel(parcel: Parcel): Elevation {
            return Elevation(parcel)
        }

        override fun newArray(size: Int): Array<Elevation?> {
            return arrayOfNulls(size)
        }
    }

    enum class Source {
        SRTMMiberen
    }

    /**
     * Reads fields in the same order writeToParcel writes them; the int indexes Source.values(),
     * so reordering Source constants changes which constant a given ordinal maps to.
     */
    constructor(parcel: Parcel) : this(parcel.readDouble(), Source.values()[parcel.readInt()]) {
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(elevation)
        parcel.writeInt(source.ordinal)
    }
}
