package search

import geo.AltitudePoint

/**
 * Reverse geocode the provided [AltitudePoint].
 *
 * @param gp the geo-point to get the address for
 */
fun ReverseGeocoder.reverseGeocodeAt(gp: AltitudePoint): String? {
    // The altitude is ignored; only latitude and longitude are used.
    return reverseGeocode(gp.latitude, gp.longitude)
}
