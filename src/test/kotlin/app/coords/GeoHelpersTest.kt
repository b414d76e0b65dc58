package app.coords

import com.miberen.mapapp.model.AGeoPoint
import geo.LatLonPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.roundToLong

@RunWith(RobolectricTestRunner::class)
class GeoHelpersTest {

    private fun dms(d: Int, m: Int, s: Double) = d + m / 60.0 + s / 3600.0

    @Test
    fun mgrsFormatsLikeUtmAndParsesBack() {
        val mgrs = MgrsConverter()
        val text = mgrs.format(46.95, 7.44)

        // The digits are the UTM easting and northing within the 100 km square.
        val utm = UtmCoord()
        UtmConverter().latLonToUtm(46.95, 7.44, utm)
        val e = utm.easting.roundToLong() % 100000
        val n = utm.northing.roundToLong() % 100000
        assertEquals("32TLT%05d%05d".format(e, n), text)
        assertEquals("32TLT8129000789", text)

        val p = LatLonPoint()
        mgrs.parse(text, p)
        assertEquals(46.95, p.latitude, 1e-5)
        assertEquals(7.44, p.longitude, 1e-5)

        // Spaces, lower case and fewer digits: the south-west corner of the 1 km square.
        mgrs.parse("32t lt 81 00", p)
        val corner = LatLonPoint()
        mgrs.parse("32TLT8100000000", corner)
        assertEquals(corner.latitude, p.latitude, 1e-9)
        assertEquals(corner.longitude, p.longitude, 1e-9)
        assertTrue(p.latitude < 46.95 && 46.95 - p.latitude < 0.01)
        assertTrue(p.longitude < 7.44 && 7.44 - p.longitude < 0.015)
    }

    @Test
    fun mgrsParsesBothHemispheresAndOddZones() {
        val mgrs = MgrsConverter()
        val p = LatLonPoint()
        for ((lat, lon) in listOf(-33.86 to 151.21, 64.1 to -21.9, 0.5 to -78.5, -79.5 to 10.0, 83.5 to 30.0)) {
            mgrs.parse(mgrs.format(lat, lon), p)
            assertEquals("$lat $lon", lat, p.latitude, 1e-4)
            assertEquals("$lat $lon", lon, p.longitude, 1e-4)
        }
    }

    @Test
    fun mgrsRejectsText() {
        val mgrs = MgrsConverter()
        assertThrows(IllegalArgumentException::class.java) { mgrs.parse("Bern", LatLonPoint()) }
        // Odd digit count, and a column letter from zone 33's set in zone 32.
        assertThrows(IllegalArgumentException::class.java) { mgrs.parse("32TLN810", LatLonPoint()) }
        assertThrows(IllegalArgumentException::class.java) { mgrs.parse("32TUN8101", LatLonPoint()) }
    }

    @Test
    fun geodesicDestinationAndInverse() {
        val calc = Geodesy.GeodesicCalc()
        val start = AGeoPoint(46.95, 7.44)
        val end = calc.destinationPoint(start, 1000.0, 90.0, AGeoPoint()) as AGeoPoint
        assertEquals(1000.0, calc.inverse(start, end).distance, 1e-4)
        assertEquals(90.0, calc.inverse(start, end).startBearing, 1e-7)
        // Android's own ellipsoidal distance agrees.
        assertEquals(1000.0, GeoCalculator().distance(start, end), 0.01)

        // Vincenty's published example: Flinders Peak to Buninyong.
        val flinders = AGeoPoint(-dms(37, 57, 3.72030), dms(144, 25, 29.52440))
        val buninyong = AGeoPoint(-dms(37, 39, 10.15610), dms(143, 55, 35.38390))
        val g = calc.inverse(flinders, buninyong)
        assertEquals(54972.271, g.distance, 1e-3)
        assertEquals(dms(306, 52, 5.37), g.startBearing, 1e-5)
        assertEquals(dms(127, 10, 25.07) + 180, g.endBearing, 1e-5)
        val p = calc.destinationPoint(flinders.latitude, flinders.longitude, 54972.271, dms(306, 52, 5.37), LatLonPoint())
        assertEquals(buninyong.latitude, p.latitude, 1e-7)
        assertEquals(buninyong.longitude, p.longitude, 1e-7)
    }

    @Test
    fun polylineDecodesGoogleExample() {
        val points = PolylineDecoder().decode("_p~iF~ps|U_ulLnnqC_mqNvxq`@")
        assertEquals(listOf(AGeoPoint(38.5, -120.2), AGeoPoint(40.7, -120.95), AGeoPoint(43.252, -126.453)), points)
        assertThrows(IllegalArgumentException::class.java) { PolylineDecoder().decode("_p~iF~ps|") }
    }

    @Test
    fun stopCheckerMeasuresToTheSegment() {
        val checker = StopChecker()
        val a = AGeoPoint(46.95, 7.44)
        val b = AGeoPoint(46.95, 7.45)
        val calc = GeoCalculator()
        // Beside the middle: the perpendicular distance; past an end: the distance to that end.
        val beside = AGeoPoint(46.9501, 7.445)
        assertEquals(calc.distance(beside, AGeoPoint(46.95, 7.445)), checker.distanceToSegment(beside, a, b), 0.05)
        val past = AGeoPoint(46.95, 7.451)
        assertEquals(calc.distance(past, b), checker.distanceToSegment(past, a, b), 0.05)
        assertEquals(0.0, checker.distanceToSegment(a, a, b), 1e-9)
    }
}
