package search

/**
 * Finds the address of a position.
 */
interface ReverseGeocoder {

    /** The address at ([lat], [lon]), null when none was found. */
    fun reverseGeocode(lat: Double, lon: Double): String?
}
