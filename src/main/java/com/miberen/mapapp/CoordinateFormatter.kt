package com.miberen.mapapp

import android.content.Context
import android.location.Location
import geo.AltitudePoint

/**
 * Turns WGS84 positions into coordinate text in one format and reference system (see
 * [CoordFormatter.fromDefaultPrefs]).
 */
interface CoordinateFormatter {

    /** The name of the format or reference system, e.g. "UTM" or "WGS84". */
    fun getLabel(ctx: Context): String

    /** The text of a position, its two parts joined by [sep], e.g. "46.95° N, 7.44° E". */
    fun formatCoords(lat: Double, lon: Double, sep: String = ", "): String

    /** The text of a point's position. */
    fun formatPoint(point: AltitudePoint): String

    /** The text of a location's position. */
    fun formatPoint(loc: Location): String
}
