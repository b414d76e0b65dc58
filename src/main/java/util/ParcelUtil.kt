package util

import android.os.Parcel

/**
 * Parcel helpers that work on every API level.
 */
object ParcelUtil {
    fun readBoolean(p: Parcel) = p.readInt() != 0

    fun writeBoolean(p: Parcel, b: Boolean) = p.writeInt(if (b) 1 else 0)
}
