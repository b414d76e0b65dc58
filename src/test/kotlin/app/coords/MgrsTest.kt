/*
 * Round-trips MGRS text through MgrsConverter and checks it against UtmConverter. The ten digits
 * of a point are its UTM easting and northing modulo 100 km. Parsing accepts loose spacing, lower
 * case and shorter digit groups, while malformed text throws IllegalArgumentException.
 */
package app.coords

import geo.LatLonPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.roundToLong

@RunWith(RobolectricTestRunner::class)
class MgrsTest {

    @Test
    fun mgrsFormatsLikeUtmAndParsesBack() {
        val mgrs = MgrsConverter()
        val text = mgrs.format(46.95, 7.44)

        // The digits are the UTM easting and northing within the 100 km square.
        val utm = UtmCoord()
        UtmConverter().latLonToUtm(46.95, 7.44, utm)
        val e = utm.easting.roundToLong() % 100000
        // Northing 5,200,788.9 rounds to 5,200,789, which leaves 00789, the last five digits of
        // the expected text.
        val n = utm.northing.roundToLong() % 100000
        assertEquals("32TLT%05d%05d".format(e, n), text)
        assertEquals("32TLT8129000789", text)

        val p = LatLonPoint()
        mgrs.parse(text, p)
        assertEquals(46.95, p.latitude, 1e-5)
        assertEquals(7.44, p.longitude, 1e-5)

        // Spaces, lower case and fewer digits: the south-west corner of the 1 km square.
        mgrs.parse("32t lt 81 00", p)
        // Two digits per axis give 1 km precision: 81 and 00 read as 81000 and 00000, the same
        // point as this ten-digit text.
        val corner = LatLonPoint()
        mgrs.parse("32TLT8100000000", corner)
        assertEquals(corner.latitude, p.latitude, 1e-9)
        assertEquals(corner.longitude, p.longitude, 1e-9)
        // The corner lies south-west of the point, within the 1 km square.
        assertTrue(p.latitude < 46.95 && 46.95 - p.latitude < 0.01)
        assertTrue(p.longitude < 7.44 && 7.44 - p.longitude < 0.015)
    }

    @Test
    fun mgrsParsesBothHemispheresAndOddZones() {
        val mgrs = MgrsConverter()
        val p = LatLonPoint()
        // Points in the southern and western hemispheres, one near the equator, and -79.5 and 83.5
        // close to the southern and northern limits of the UTM bands.
        for ((lat, lon) in listOf(-33.86 to 151.21, 64.1 to -21.9, 0.5 to -78.5, -79.5 to 10.0, 83.5 to 30.0)) {
            mgrs.parse(mgrs.format(lat, lon), p)
            assertEquals("$lat $lon", lat, p.latitude, 1e-4)
            assertEquals("$lat $lon", lon, p.longitude, 1e-4)
        }
    }

    @Test
    fun mgrsRejectsText() {
        val mgrs = MgrsConverter()
        // Text with no zone and band is rejected.
        assertThrows(IllegalArgumentException::class.java) { mgrs.parse("Bern", LatLonPoint()) }
        // Odd digit count, and a column letter from zone 33's set in zone 32.
        assertThrows(IllegalArgumentException::class.java) { mgrs.parse("32TLN810", LatLonPoint()) }
        assertThrows(IllegalArgumentException::class.java) { mgrs.parse("32TUN8101", LatLonPoint()) }
    }
}
