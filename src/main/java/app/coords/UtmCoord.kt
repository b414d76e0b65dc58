/*
 * Holds a UTM position as zone number, latitude band letter, easting and northing, filled in place
 * by set or copyFrom so one instance can be reused. toString pads the zone to two digits, appends
 * the band, then the easting and northing, each rounded by the chosen mode and preceded by
 * separator.
 */
package app.coords

import java.text.DecimalFormat

/**
 * Models utm coordinates.
 */
open class UtmCoord {

    var zone: Int = 0

    var latZone: String? = null

    var easting: Double = 0.0

    var northing: Double = 0.0

    var separator = " "

    private var roundingMode: RoundingMode = RoundingMode.round

    val format: DecimalFormat = DecimalFormat("00")

    enum class RoundingMode { floor, round }

    @Suppress("unused", "MemberVisibilityCanBePrivate")
    fun set(zone: Int, latZone: String, easting: Double, northing: Double): UtmCoord {
        this.zone = zone
        this.latZone = latZone
        this.easting = easting
        this.northing = northing
        return this
    }

    fun copyFrom(other: UtmCoord): UtmCoord {
        this.zone = other.zone
        this.latZone = other.latZone
        this.easting = other.easting
        this.northing = other.northing
        return this
    }

    fun setRoundingMode(toStringRoundMethod: RoundingMode) {
        roundingMode = toStringRoundMethod
    }

    /**
     * @return the key of this instance
     */
    fun zoneKey() = "$zone$latZone"

    /**
     * With floor, 499.7 becomes 499; with round, it becomes 500, and a tie such as 500.5 goes to
     * the even neighbour, 500.
     */
    protected fun round(d: Double) = when (roundingMode) {
        RoundingMode.floor -> Math.floor(d)
        RoundingMode.round -> kotlin.math.round(d)
    }

    protected fun roundedString(d: Double) = "${round(d).toInt()}"

    /**
     * @return the utm-string.
     */
    override fun toString(): String {
        // Zone 32, band "U", easting 500000.4 and northing 5400000.6 with the default separator
        // give "32U 500000 5400001".
        val sb = StringBuilder(format.format(zone))
        sb.append(latZone).append(separator)
            .append(roundedString(easting)).append(separator)
            .append(roundedString(northing))
        return sb.toString()
    }

}
