package app.coords

import android.location.Location

/**
 * Base class for converters that deal with [Location]s instead of coordinate-pairs.
 *
 */
abstract class LocationConverterBase : CoordinateConverter(), LocationFormatter {

    /**
     * Latitude first, matching format(lat, lon).
     */
    override fun formatLocation(loc: Location) = format(loc.latitude, loc.longitude)

}
