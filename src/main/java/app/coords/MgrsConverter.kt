package app.coords

import geo.LatLonPoint
import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.roundToLong

/**
 * Formats WGS84 coordinates as MGRS text and parses MGRS text back (UTM area only, bands C to X).
 * One instance reuses its buffers, so it must not be used on two threads at once.
 */
class MgrsConverter : CoordinateConverter() {

    private companion object {
        /** The 100 km column letters: zones 1, 4, … use A-H, zones 2, 5, … J-R, zones 3, 6, … S-Z. */
        const val COLUMN_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ"

        /** The 100 km row letters, repeating every 2000 km; even zones start 5 letters on. */
        const val ROW_LETTERS = "ABCDEFGHJKLMNPQRSTUV"

        /** Zone, band, column and row letter, then up to 5 easting and 5 northing digits. */
        val pattern: Pattern = Pattern.compile("([0-9]{1,2})([C-HJ-NP-X])([A-HJ-NP-Z])([A-HJ-NP-V])([0-9]{0,10})")
    }

    private val utmConverter = UtmConverter()

    private val mgrs = MgrsCoordinate()

    private val utm = UtmCoord()

    private val bounds = DoubleArray(2)

    private val projected = DoubleArray(2)

    /**
     * The MGRS text of a position, to 1 m, e.g. "32TLN8100101234".
     *
     * @throws IllegalArgumentException outside latitudes -80 to 84.
     */
    override fun format(lat: Double, lon: Double): String {
        utmConverter.latLonToUtm(lat, lon, mgrs)
        return mgrs.toString()
    }

    /**
     * Parses MGRS text such as "32TLN8100101234" or "32T LN 81 01" (spaces and case do not matter)
     * into [latLon]. Fewer digits give the south-west corner of a coarser square.
     *
     * @throws IllegalArgumentException if the text is no valid MGRS coordinate.
     */
    @Throws(IllegalArgumentException::class)
    fun parse(mgrsText: String, latLon: LatLonPoint) {
        val text = mgrsText.replace("\\s".toRegex(), "").uppercase(Locale.ROOT)
        val m = pattern.matcher(text)
        require(m.matches()) { "Not an MGRS coordinate: $mgrsText" }
        val zone = m.group(1).toInt()
        val band = m.group(2)
        val digits = m.group(5)
        require(zone in 1..60) { "Wrong UTM zone: $mgrsText" }
        require(digits.length % 2 == 0) { "Easting and northing need the same number of digits: $mgrsText" }

        // The column letter counts 100 km squares from easting 0 within the zone's letter set.
        val column = COLUMN_LETTERS.indexOf(m.group(3)[0]) + 1 - (zone - 1) % 3 * 8
        require(column in 1..8) { "Wrong 100 km column letter for zone $zone: $mgrsText" }
        val row = Math.floorMod(ROW_LETTERS.indexOf(m.group(4)[0]) - (zone - 1) % 2 * 5, 20)

        val half = digits.length / 2
        val scale = Math.pow(10.0, (5 - half).toDouble())
        val easting = column * 100000.0 + (if (half > 0) digits.substring(0, half).toLong() * scale else 0.0)
        var northing = row * 100000.0 + (if (half > 0) digits.substring(half).toLong() * scale else 0.0)

        // The row letters repeat every 2000 km: take the repetition nearest the middle of the
        // latitude band, which lies less than 700 km from any point of the band.
        utmConverter.zoneBounds(band, bounds)
        val middleLat = (bounds[0] + bounds[1]) / 2
        utmConverter.transformTo(utmConverter.utmSpec(zone, middleLat < 0), -183.0 + zone * 6.0, middleLat, projected)
        northing += ((projected[1] - northing) / 2000000.0).roundToLong() * 2000000.0

        utm.set(zone, band, easting, northing)
        utmConverter.utmToLatLon(utm, latLon)
        require(!latLon.latitude.isNaN() && !latLon.longitude.isNaN()) { "Not an MGRS coordinate: $mgrsText" }
    }
}
