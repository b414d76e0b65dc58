package com.miberen.mapapp

import android.location.Location
import geo.AltitudePoint

/**
 * A [CoordinateFormatter] whose points are formatted through [formatCoords].
 */
abstract class BaseCoordinateFormatter : CoordinateFormatter {

    override fun formatPoint(point: AltitudePoint): String = formatCoords(point.latitude, point.longitude)

    override fun formatPoint(loc: Location): String = formatCoords(loc.latitude, loc.longitude)
}
