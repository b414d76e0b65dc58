/*
 * Checks the formatter that CoordFormatter builds from the default preferences for each coordinate
 * format and reference system. It also checks the labels, projected output for NZTM and an EPSG
 * grid, and the fallback formatter with error text for an unknown authority code.
 */
package com.miberen.mapapp

import androidx.preference.PreferenceManager
import com.miberen.mapapp.model.AGeoPoint
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoordFormatterTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun release() = IntentTargetResolver.get(app).release()

    /**
     * Writes both preferences with commit before building, so fromDefaultPrefs reads this format
     * and reference. The reference defaults to "epsg:4326" lat/lon.
     */
    private fun fromPrefs(format: String, ref: String = "epsg:4326"): CoordinateFormatter {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("pref_def_coord_format", format).putString("pref_def_coord_ref", ref).commit()
        return CoordFormatter.fromDefaultPrefs(app)
    }

    /** The two numbers of a projected text "n, e". */
    private fun numbers(text: String) = text.split(", ").map { it.toDouble() }

    @Test
    fun formatsAPointInEachPreferredFormat() {
        val bern = AGeoPoint(46.95, 7.44)
        val decimal = fromPrefs("pref_def_coords_latlon")
        assertEquals("46.9500° N, 7.4400° E", decimal.formatPoint(bern))
        assertEquals("WGS84", decimal.getLabel(app))
        // The minute forms come from the fraction of each degree: 0.95° × 60 = 57.000' and 0.44° ×
        // 60 = 26.400'. In seconds, 26.4' is 26'24.0", and in that form the longitude is padded to
        // three digits as 007.
        assertEquals("46°57.000' N, 7°26.400' E", fromPrefs("pref_def_coords_latlon.dm").formatPoint(bern))
        assertEquals("46°57'00.0\" N / 007°26'24.0\" E",
            fromPrefs("pref_def_coords_latlon.dms").formatCoords(46.95, 7.44, " / "))
        assertEquals("32T 381290 5200789", fromPrefs("pref_def_coords_utm").formatPoint(bern))
        assertEquals("32TLT8129000789", fromPrefs("pref_def_coords_mgrs").formatPoint(bern))
    }

    @Test
    fun nztmProjectsNewZealandPointsOnly() {
        val nztm = fromPrefs("pref_def_coords_nztm")
        // Wellington: NZTM2000 about N 5428000, E 1749000.
        val (n, e) = numbers(nztm.formatCoords(-41.2865, 174.7762))
        // Both projected values are checked only to within 1000 m.
        assertEquals(5427950.0, n, 1000.0)
        assertEquals(1748770.0, e, 1000.0)
        // Bern lies outside the NZTM area, so the text is an out-of-bounds message instead of two
        // numbers.
        assertEquals("NZTM: Out of bounds", nztm.formatCoords(46.95, 7.44))
    }

    @Test
    fun projectsIntoAnEpsgSystem() {
        // Bern, near the origin of the Swiss LV95 grid (E 2600000, N 1200000).
        val lv95 = CoordFormatter.FallbackCoordFormat(app, "epsg:2056")
        val (n, e) = numbers(lv95.formatCoords(46.9511, 7.4386))
        assertEquals(1200000.0, n, 100.0)
        assertEquals(2600000.0, e, 100.0)
        assertEquals("CH1903+ / LV95 (EPSG:2056)", lv95.getLabel(app))
        // The lat/lon styles of a projected system name it "name/datum".
        assertEquals("LV95/CH1903+", fromPrefs("pref_def_coords_latlon", "epsg:2056").getLabel(app))
    }

    @Test
    fun unknownReferenceSystemFallsBackWithErrorText() {
        val f = fromPrefs("pref_def_coords_latlon", "epsg:99999")
        assertTrue(f is CoordFormatter.FallbackCoordFormat)
        assertEquals("Unknown", f.getLabel(app))
        // The first argument is the failure message, so a mismatch shows the text that was
        // actually produced.
        assertTrue(f.formatCoords(46.95, 7.44), f.formatCoords(46.95, 7.44).startsWith("UnknownAuthorityCodeException"))
    }
}
