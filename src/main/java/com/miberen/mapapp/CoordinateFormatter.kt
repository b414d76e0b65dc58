package com.miberen.mapapp

import android.content.Context

/**
 * Formats coordinates as text.
 */
interface CoordinateFormatter {

    /** The text of the position ([lat], [lon]) in WGS84 degrees. */
    fun formatCoordinates(ctx: Context, lat: Double, lon: Double): String
}
