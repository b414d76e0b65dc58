/*
 * Checks UnitFormatter's text for distances, speeds, areas, bytes and angles under the unit
 * systems picked with changeUnitType. As the asserts show, system 1 gives metric units and system
 * 2 imperial ones. UnitFormatter keeps the system as shared state, so setUp and tearDown both
 * reset it to 1. The default locale is forced to US so that the decimal separator is a dot.
 */
package app.coords

import app.coords.DistanceFormatter.Unit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import java.util.Locale

class UnitFormatterTest {
    private lateinit var savedLocale: Locale

    @Before
    fun setUp() {
        // The decimal formats follow the default locale.
        savedLocale = Locale.getDefault()
        Locale.setDefault(Locale.US)
        UnitFormatter.changeUnitType(1)
    }

    @After
    fun tearDown() {
        UnitFormatter.changeUnitType(1)
        Locale.setDefault(savedLocale)
    }

    private fun distance(meters: Double) = UnitFormatter.formatDistanceDefault(meters, null).toString()

    @Test
    fun metricSwitchesFromMetresToKilometres() {
        assertEquals("999 m", distance(999.0))
        // Below 1000 m the value stays in whole metres, and 1500 m becomes 1.50 km with two
        // decimals.
        assertEquals("1.50 km", distance(1500.0))
        // 10 m/s × 3.6 = 36 km/h.
        assertEquals("36.0 km/h", UnitFormatter.formatSpeed(10.0, null).toString())
        assertEquals("5000 m²", UnitFormatter.formatArea(5000.0, null, DistanceFormatter()).toString())
        // 2,500,000 m² switches to km².
        assertEquals("2.5 km²", UnitFormatter.formatArea(2_500_000.0, null, DistanceFormatter()).toString())
    }

    @Test
    fun imperialUsesFeetMilesAndAcres() {
        UnitFormatter.changeUnitType(2)
        // 30.48 m is 100 × 0.3048 m, 3218.688 m is 2 × 1609.344 m, and 10 m/s is 22.37 mph.
        assertEquals("100 ft", distance(30.48))
        assertEquals("2.00 mi", distance(3218.688))
        assertEquals("22.4 mph", UnitFormatter.formatSpeed(10.0, null).toString())
        // 8093.71 m² is two acres of 4046.86 m², and 9.29 m² is 100 × 0.3048² m².
        assertEquals("2 ac", UnitFormatter.formatArea(8093.7128448, null, DistanceFormatter()).toString())
        assertEquals("100 ft²", UnitFormatter.formatArea(9.290304, null, DistanceFormatter()).toString())
    }

    @Test
    fun settingsPickTheUnit() {
        val hectares = UnitFormatter.DistanceSettings(Unit.AREA_HECTAR)
        assertEquals("1.5 ha", UnitFormatter.formatArea(15_000.0, hectares, DistanceFormatter()).toString())
        val nautical = UnitFormatter.DistanceSettings(Unit.NAUTICAL_MILE)
        // 1852 m is one nautical mile.
        assertEquals("1.00 NM", UnitFormatter.formatDistance(1852.0, nautical, null).toString())
    }

    @Test
    fun zeroNegativeAndHugeValues() {
        assertEquals("0 m", distance(0.0))
        assertEquals("-5 m", distance(-5.0))
        // -30° wraps to 330, and -10° counts as north.
        assertEquals("330", UnitFormatter.formatDegrees(-30f))
        assertEquals("N", UnitFormatter.compassDirection(-10f))
        assertEquals("-1 B", UnitFormatter.formatBytes(-1).toString())
        // 1,572,864 is 1.5 × 1024².
        assertEquals("1.50 MB", UnitFormatter.formatBytes(1_572_864).toString())
        // 2^60 bytes is 1024 PB, not 1 PB.
        assertEquals("1024.00 PB", UnitFormatter.formatBytes(1L shl 60).toString())
    }

    @Test
    fun unknownSystemKeepsTheCurrentOne() {
        UnitFormatter.changeUnitType(2)
        // 4 is not a known system, and the throw leaves imperial in place, as the following
        // distance in miles shows.
        assertThrows(IllegalArgumentException::class.java) { UnitFormatter.changeUnitType(4) }
        assertEquals("3.00 mi", distance(4828.032))
        UnitFormatter.changeUnitType(1)
        assertEquals("4.83 km", distance(4828.032))
    }
}
