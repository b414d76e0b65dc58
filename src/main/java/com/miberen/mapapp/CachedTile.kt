/*
 * Holds one map tile's bitmap together with the outcome of loading it. Error results carry no
 * bitmap by default, and equality compares status and bitmap only.
 */
package com.miberen.mapapp

import android.graphics.Bitmap

class CachedTile(val status: TileStatus, val bitmap: Bitmap? = null) {

    enum class TileStatus {
        Ok,
        Error_Retrieve,
        Error_LoadBitmap,
        Error_LoadFromCache
    }

    /**
     * Starts at -1; left out of equals, hashCode and toString.
     */
    var stamp = -1

    constructor(bmp: Bitmap) : this(TileStatus.Ok, bmp)

    /**
     * Frees the bitmap's pixels unless they are already recycled. A tile without a bitmap is left
     * untouched.
     */
    fun recycle() {
        bitmap?.let {
            if (!it.isRecycled) it.recycle()
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CachedTile) return false

        if (status != other.status) return false
        if (bitmap != other.bitmap) return false

        return true
    }

    override fun hashCode(): Int {
        var result = status.hashCode()
        result = 31 * result + (bitmap?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "CachedTile(status=$status, bitmap=$bitmap)"
    }

}
