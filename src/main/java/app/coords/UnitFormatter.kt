/*
 * Turns raw measurements (metres, square metres, metres per second, milliseconds, bytes, bit
 * rates, degrees) into a text value plus a unit tag, written into a DistanceFormatter that callers
 * can pass in for reuse or leave null to get a new one. Two global settings, unitType and
 * compassUnit, decide which unit most methods choose, and they change only through changeUnitType
 * and changeCompassUnit. Distance and area formatting share DistanceSettings: a null unit is first
 * filled in from the value's size, and then the value is converted and formatted. The
 * DecimalFormat instances, scratchSettings, date and timeFormat are single instances that every
 * call shares.
 */
package app.coords

import android.content.Context
import app.coords.DistanceFormatter.Unit
import java.io.File
import java.text.DecimalFormat
import java.text.Format
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.ceil
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToLong

object UnitFormatter {
    /**
     * The patterns differ in how they treat decimals: "#0.0" always shows one decimal, "###.#"
     * drops a trailing zero (12.0 gives "12"), "##0.00" pads (3.1 gives "3.10") and "##0.##" trims
     * (3.10 gives "3.1"). DecimalFormat rounds half-even by default.
     */
    private val wholeFormat = DecimalFormat("#0")
    private val oneDecimalFormat = DecimalFormat("#0.0")
    private val integerFormat = DecimalFormat("###")
    private val optionalDecimalFormat = DecimalFormat("###.#")
    private val twoOptionalDecimalsFormat = DecimalFormat("##0.##")
    private val twoDecimalsFormat = DecimalFormat("##0.00")
    private val degreeFormat = DecimalFormat("##0")
    private val milFormat = DecimalFormat("###0")
    private val twoDigitFormat = DecimalFormat("00")
    private val hourFormat: Format = wholeFormat
    /**
     * defaultSettings keeps the system set by changeUnitType, with a null unit and precise false.
     * scratchSettings is a working copy that null-settings calls and the precise formatDistance
     * overload overwrite each time.
     */
    private val defaultSettings: DistanceSettings = DistanceSettings(1)
    private val scratchSettings: DistanceSettings = DistanceSettings(1)

    // 1 = metric, 2 = imperial, 3 = nautical
    var unitType: Int = 1
        /**
         * This can be set only through changeUnitType, which also copies the value into
         * defaultSettings.system so that both stay in step.
         */
        private set

    // 10 = degrees, 11 = NATO mils
    var compassUnit: Int = 10
        /**
         * formatBearing reads this value whenever its compassType argument is -1.
         */
        private set

    /**
     * Sixteen points, each 22.5 degrees apart, starting at north and going clockwise, indexed by
     * compassDirection.
     */
    private val compassDirections: Array<String> = arrayOf("N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW")
    /**
     * formatTimeOfDay reuses these for every call instead of allocating a new Date. The format
     * uses the 24-hour clock and the default time zone.
     */
    private val timeFormat: SimpleDateFormat = SimpleDateFormat("HH:mm")
    private val date: Date = Date()

    /**
     * Values above 360 are reduced with %, and negative values are raised by whole turns. For
     * example, -30 gives (0 + 1) * 360 - 30 = 330, -720 gives 3 * 360 - 720 = 360, and 720 gives
     * 0. The result therefore lies in 0..360, and 360 itself is kept.
     */
    private fun normalizeDegrees(degrees: Float): Float = if (degrees > 360.0f) degrees % 360.0f else if (degrees < 0.0f) degrees + (((-degrees).toInt() / 360) + 1) * 360.0f else degrees

    /**
     * Rounds to two decimals, formats into a space-padded width of 7 and trims the padding.
     * String.format rounds half-up and uses the default locale's decimal separator, so 1.5 with
     * decimals false gives "2".
     */
    private fun formatSize(value: Double, decimals: Boolean): String {
        val rounded = (value * 100).roundToLong() / 100.0
        return (
            String.format(if (decimals) "%7.2f" else "%7.0f", rounded)
        ).trim()
    }

    /**
     * Imperial uses feet below one mile, and nautical always uses nautical miles. Every other
     * system uses metres below 1000 and kilometres from 1000 up. For example, 1500 m in imperial
     * gives FOOT.
     */
    private fun pickDistanceUnit(meters: Double, system: Int) = when (system) {
        2 -> if (meters / 1609.344 < 1.0) Unit.FOOT else Unit.MILE
        3 -> Unit.NAUTICAL_MILE
        else -> if (meters < 1000.0) Unit.M else Unit.KM
    }

    /**
     * Imperial uses square feet below one acre, square miles above 2589988 m² and acres in
     * between. Other systems switch from m² to km² at 1,000,000 m². Hectares are never chosen
     * here; they appear only when set explicitly.
     */
    private fun pickAreaUnit(squareMeters: Double, system: Int) = if (system == 2) {
        when {
            squareMeters < 4046.8564224 -> Unit.AREA_SQUAREFOOT
            squareMeters > 2589988.0 -> Unit.AREA_SQUAREMILE
            else -> Unit.AREA_ACRE
        }
    } else {
        if (squareMeters < 1000000.0) Unit.AREA_QM else Unit.AREA_QKM
    }

    /**
     * Splits millis into days, hours, minutes and seconds by repeated subtraction, then shows only
     * the two largest fields. For example, 90,061,000 gives "01:01" as DD_HH, and 3,725,000 (1 h 2
     * min 5 s) gives "01:02" as HH_MM. The "00" pattern sets only a minimum width, so 100 or more
     * days print three digits.
     */
    fun formatDuration(millis: Long, distanceFormatter: DistanceFormatter?): DistanceFormatter {
        val distanceFormatter2 = distanceFormatter ?: DistanceFormatter()

        // Calculate elapsed components
        val days    = ( millis / 86_400_000 ).toInt()
        // The Long literal makes the product Long, so multiplying the Int days does not overflow
        // Int.
        val rem1    = millis - days * 86_400_000L
        val hours   = ( rem1 / 3_600_000 ).toInt()
        val rem2    = rem1 - hours * 3_600_000L
        val minutes = ( rem2 / 60_000 ).toInt()
        val rem3    = rem2  - minutes * 60_000L
        val seconds = ( rem3 / 1000 ).toInt()

        // Determine which Unit to use and what to print
        val (unit, text) = when {
            days    > 0 -> Unit.TIME_DURATION_DD_HH to
                        "${twoDigitFormat.format(days)}:${twoDigitFormat.format(hours)}"
            hours   > 0 -> Unit.TIME_DURATION_HH_MM to
                        "${twoDigitFormat.format(hours)}:${twoDigitFormat.format(minutes)}"
            else        -> Unit.TIME_DURATION_MM_SS to
                        "${twoDigitFormat.format(minutes)}:${twoDigitFormat.format(seconds)}"
        }

        distanceFormatter2.update(unit, text)
        return distanceFormatter2
    }


    /**
     * Maps a unit to its system code (2 imperial, 3 nautical). Every unit not listed counts as
     * metric (1). DistanceSettings(unit) uses this to derive its system.
     */
    fun systemOf(unit: Unit): Int = when (unit) {
        Unit.FOOT,
        Unit.YARD,
        Unit.MILE,
        Unit.MPH,
        Unit.AREA_SQUAREFOOT,
        Unit.AREA_ACRE,
        Unit.AREA_SQUAREMILE  -> 2

        Unit.NAUTICAL_MILE,
        Unit.KNOTS,
        Unit.MILS_NAUTICAL -> 3

        else -> 1
    }


    /**
     * Does no conversion: the value is written with exactly two decimals under ACCELERATIONS.
     */
    fun formatAcceleration(
        value: Float,
            distanceFormatter: DistanceFormatter?
    ): DistanceFormatter {
        // Create a new formatter only if none is supplied
        val distanceFormatter2 = distanceFormatter ?: DistanceFormatter()

        // Format the value to two decimals
        val formattedValue = twoDecimalsFormat.format(value.toDouble())

        // Store the result in the formatter
        return distanceFormatter2.update(Unit.ACCELERATIONS, formattedValue)
    }

    /**
     * Imperial converts to feet, and every other system, nautical included, reports metres. The
     * value is rounded to a whole number and prefixed with ±. For example, 5 m in imperial is 16.4
     * ft, shown as "±16".
     */
    fun formatAccuracy(
        meters: Float,
            distanceFormatter: DistanceFormatter?
    ): DistanceFormatter {
        // Use the supplied formatter or make a fresh one
        val distanceFormatter2 = distanceFormatter ?: DistanceFormatter()

        // Common prefix "±" always present
        val prefix = StringBuilder().apply { append('\u00B1') }

        // Decide measurement system
        return when (unitType) {
            2 -> {   // FEET
                val valueInFeet = meters / 0.3048
                val unitText    = prefix.append(integerFormat.format(valueInFeet)).toString()
                distanceFormatter2.update(Unit.FOOT, unitText)
            }
            1 -> {   // METERS
                val unitText = prefix.append(integerFormat.format(meters)).toString()
                distanceFormatter2.update(Unit.M, unitText)
            }
            else -> { // Fallback: metres
                distanceFormatter2.update(Unit.M,
                    prefix.append(integerFormat.format(meters)).toString())
            }
        }
    }

    /**
     * Imperial and nautical both report feet, and the rest report metres, always as whole numbers.
     * For example, 100 m becomes 328.08 ft and is shown as "328".
     */
    fun formatElevation(distance: Double, distanceFormatter: DistanceFormatter?): DistanceFormatter {
        // Whenever DistanceFormatter? is null, instantiate a fresh one so we always hand back something
        val distanceFormatter2 = distanceFormatter ?: DistanceFormatter()

        // Decide the unit first, then its numeric formatter
        val (unit, formatter) = when (unitType) {
            2, 3 -> Unit.FOOT to integerFormat                    // Imperial and nautical: feet
            1 -> Unit.M    to integerFormat                       // Metric metres
            else -> Unit.M to integerFormat                       // Fallback -> metres
        }

        // Format then push both the Unit and string into the formatter
        val formatted = formatter.format(if (unit == Unit.FOOT) distance / 0.3048 else distance)
        return distanceFormatter2.update(unit, formatted)
    }
/**
 * A compassType of -1 means the global compassUnit is used. The value 11 converts to NATO mils at
 * 6400/360 per degree, so 90° gives "1600". Every other value, including unknown codes, falls
 * through to whole degrees. Because normalization keeps 360, the results can be "360" or "6400".
 */
fun formatBearing(degrees: Float, distanceFormatter: DistanceFormatter?, compassType: Int = -1): DistanceFormatter {
    val compassUnitToUse = if (compassType == -1) {
        compassUnit
    } else {
        compassType
    }
    val classInstance = distanceFormatter ?: DistanceFormatter()
    val normalized = normalizeDegrees(degrees)
    if (compassUnitToUse == 11) {
        val milValue = normalized * 17.77777777777778
        val milString = milFormat.format(milValue)
        val milUnit = Unit.MILS_NATO_6400
        return classInstance.update(milUnit, milString)
    }
    val degreeString = degreeFormat.format(normalized.toDouble())
    val degreeUnit = Unit.DEGREES
    return classInstance.update(degreeUnit, degreeString)
}

    /**
     * Subtracting 11.25 centres each 22.5° sector on its point before ceil picks the index. For
     * example, 30 gives ceil(0.83) = 1, which is NNE. 350 gives 16, which is out of range and maps
     * to N, and 5 gives 0, which is also N. A boundary such as exactly 11.25 belongs to the lower
     * point.
     */
    fun compassDirection(degrees: Float): String {
        val index = ceil((GridMath.modulo(degrees, 360) - 11.25) / 22.5f).toInt()
        return if (index > 0 && index < compassDirections.size) {
            compassDirections[index]
        } else {
            compassDirections[0]
        }
    }

    /**
     * Always uses degrees, whatever compassUnit is, rounded to a whole number, so 359.6 gives
     * "360".
     */
    fun formatDegrees(degrees: Float): String {
        val text = degreeFormat.format(normalizeDegrees(degrees).toDouble())
        return text
    }

    /**
     * Leaving out reuse creates a new formatter on each call. For 2 to 5 steps, the original byte
     * count is divided by 1024^power rather than using the truncated size, so fractions survive.
     * For example, 1,572,864 becomes "1.50" MB. Kilobytes have no decimals, so 1536 gives "2" KB.
     */
    fun formatBytes(bytes: Long, reuse: DistanceFormatter = DistanceFormatter()): DistanceFormatter {
        var counter = 0
        var size = bytes
        // counter becomes the number of whole 1024 steps, capped at 5 (PB). For example,
        // 5,242,880 gives 2 (MB).
        while (counter < 5 && size >= 1024) {
            size /= 1024
            counter++
        }
        if (counter == 0) {
            reuse.update(Unit.BYTES, bytes.toString())
        } else if (counter != 1) {
            val power = counter
            val unit = if (power != 2) {
                if (power != 3) {
                    if (power != 4) {
                        Unit.PETABYTES
                    } else {
                        Unit.TERABYTES
                    }
                } else {
                    Unit.GIGABYTES
                }
            } else {
                Unit.MEGABYTES
            }
            // Shows two fixed decimals for MB through PB.
            val formatted = formatSize(bytes / 1024.0.pow(power.toDouble()), true)
            reuse.update(unit, formatted)
        } else {
            reuse.update(Unit.KILOBYTES, formatSize(bytes / 1024.0, false))
        }
        return reuse
    }

    fun formatBytesText(ctx: Context, bytes: Long): String =
        formatBytes(bytes).format(ctx)

    /**
     * File.length() returns 0 for a file that does not exist, so such a file is shown as zero
     * bytes.
     */
    fun formatFileSize(ctx: Context, f: File): String = formatBytesText(ctx, f.length())

    /**
     * The power of 1000 is log10 divided by 3 and truncated. For example, 2,500,000 gives 6.4 / 3
     * = 2, which is MBPS and "2.5". Values of 10^9 and above all stay in Gbps, because the else
     * branch has no higher unit.
     */
    fun formatBitrate(bitRate: Double, distanceFormatter: DistanceFormatter?): DistanceFormatter {
        val classInstance = distanceFormatter ?: DistanceFormatter()
        val intPower = (log10(bitRate) / 3).toInt()
        val format: NumberFormat
        val divisor: Double
        val unit: Unit
        when (intPower) {
            0 -> {
                unit = Unit.BPS
                divisor = 1.0
                format = oneDecimalFormat
            }
            1 -> {
                unit = Unit.KBPS
                divisor = 1000.0
                format = oneDecimalFormat
            }
            2 -> {
                unit = Unit.MBPS
                divisor = 1000.0.pow(2.0)
                format = oneDecimalFormat
            }
            else -> {
                unit = Unit.GBPS
                divisor = 1000.0.pow(3.0)
                format = oneDecimalFormat
            }
        }
        classInstance.update(unit, format.format(bitRate / divisor))
        return classInstance
    }

    /**
     * A null unit is chosen by size and written into the settings object itself, so a caller's
     * object keeps that unit afterwards. Metric shows km with two decimals and any other unit as
     * whole metres. Nautical always shows nautical miles. Imperial shows feet, yards or miles. If
     * precise is true, "##0.##" trims zeros; otherwise two decimals are fixed, so 2500 m gives
     * "2.5" or "2.50" km.
     */
    fun formatDistance(meters: Double, settings: DistanceSettings?, distanceFormatter: DistanceFormatter?): DistanceFormatter {
        val distanceSettings = settings ?: scratchSettings.copyFrom(defaultSettings)
        val classInstance: DistanceFormatter = distanceFormatter ?: DistanceFormatter()
        if (distanceSettings.unit == null) {
            distanceSettings.unit = pickDistanceUnit(meters, distanceSettings.system)
        }
        if (distanceSettings.system != 2) {
            if (distanceSettings.system != 3) {
                if (distanceSettings.unit == Unit.KM) {
                    val formatter = if (distanceSettings.precise) twoOptionalDecimalsFormat else twoDecimalsFormat
                    return classInstance.update(Unit.KM, formatter.format(meters / 1000.0))
                }
                return classInstance.update(Unit.M, integerFormat.format(meters))
            }
            val formatter = if (distanceSettings.precise) twoOptionalDecimalsFormat else twoDecimalsFormat
            // Metres to nautical miles
            return classInstance.update(Unit.NAUTICAL_MILE, formatter.format(meters * 0.0005399568034557236))
        }
        val miles = meters / 1609.344
        return when (distanceSettings.unit) {
            Unit.FOOT -> classInstance.update(Unit.FOOT, twoOptionalDecimalsFormat.format(meters / 0.3048))
            Unit.YARD -> classInstance.update(Unit.YARD, twoOptionalDecimalsFormat.format(meters / 0.914398416))
            else -> {
                val formatter = if (distanceSettings.precise) twoOptionalDecimalsFormat else twoDecimalsFormat
                classInstance.update(Unit.MILE, formatter.format(miles))
            }
        }
    }

    /**
     * Uses fixed two decimals for km, mi and nautical miles.
     */
    fun formatDistanceDefault(meters: Double, distanceFormatter: DistanceFormatter?): DistanceFormatter {
        return formatDistance(meters, false, distanceFormatter)
    }

    /**
     * Overwrites the shared scratchSettings with the global unitType and a unit chosen by size,
     * then passes it on as non-null settings so that no copy of the defaults is made.
     */
    fun formatDistance(meters: Double, precise: Boolean, distanceFormatter: DistanceFormatter?): DistanceFormatter {
        val distanceSettings = scratchSettings
        distanceSettings.unit = pickDistanceUnit(meters, unitType)
        distanceSettings.system = unitType
        distanceSettings.precise = precise
        return formatDistance(meters, distanceSettings, distanceFormatter)
    }

    /**
     * Hours do not roll over into days. For example, 90,061,000 ms gives "25:01:01", while
     * anything under an hour is "MM:SS". Hours have no padding, and leftover milliseconds are
     * truncated.
     */
    fun formatElapsedTime(millis: Long, distanceFormatter: DistanceFormatter?): DistanceFormatter {
        val classInstance = distanceFormatter ?: DistanceFormatter()
        val totalSeconds = millis / 1000
        val hours = (totalSeconds / 3600).toInt()
        val rest = totalSeconds - hours * 3600
        val minutes = (rest / 60).toInt()
        val seconds = rest - minutes * 60
        val sb = StringBuilder()
        if (hours > 0) {
            sb.append(hourFormat.format(hours))
            sb.append(":")
        }
        sb.append(twoDigitFormat.format(minutes))
        sb.append(":")
        sb.append(twoDigitFormat.format(seconds))
        val elapsedUnit = if (hours > 0) {
            Unit.TIME_DURATION_HH_MM_SS
        } else {
            Unit.TIME_DURATION_MM_SS
        }
        classInstance.update(elapsedUnit, sb.toString())
        return classInstance
    }

    /**
     * Each non-zero larger field is skipped independently, so 3,605,000 gives "1h 5s" and 0 gives
     * "0s". Seconds are always present.
     */
    fun formatElapsedTimeText(millis: Long): String {
        val totalSeconds = millis / 1000
        val hours = (totalSeconds / 3600).toInt()
        val rest = totalSeconds - hours * 3600
        val minutes = (rest / 60).toInt()
        val seconds = rest - minutes * 60
        val sb = StringBuilder()
        if (hours > 0) {
            sb.append(hours)
            sb.append("h ")
        }
        if (minutes > 0) {
            sb.append(minutes)
            sb.append("m ")
        }
        sb.append(seconds)
        sb.append("s")
        return sb.toString()
    }

    /**
     * Unlike the other methods, this needs a non-null unitValue. A null unit is chosen by size and
     * stored in the settings. Only system 2 uses imperial units, so nautical shares the metric
     * branch. For example, 25,000 m² gives "25000" m² when chosen automatically, "2.5" with
     * AREA_HECTAR, and "6.18" acres in imperial.
     */
    fun formatArea(squareMeters: Double, settings: DistanceSettings?, unitValue: DistanceFormatter): DistanceFormatter {
        val areaSettings = settings ?: scratchSettings.copyFrom(defaultSettings)
        val unit: Unit
        val divisor: Double

        if (areaSettings.unit == null) {
            areaSettings.unit = pickAreaUnit(squareMeters, areaSettings.system)
        }

        if (areaSettings.system == 2) {
            when (areaSettings.unit) {
                Unit.AREA_SQUAREFOOT -> {
                    unit = Unit.AREA_SQUAREFOOT
                    divisor = 0.09290304
                }
                Unit.AREA_ACRE -> {
                    unit = Unit.AREA_ACRE
                    divisor = 4046.8564224
                }
                else -> {
                    unit = Unit.AREA_SQUAREMILE
                    divisor = 2589988.0
                }
            }
            val formattedString = twoOptionalDecimalsFormat.format(squareMeters / divisor)

            return unitValue.update(unit, formattedString)
        }
        when (areaSettings.unit) {
            Unit.AREA_HECTAR -> {
                unit = Unit.AREA_HECTAR
                divisor = 10000.0
            }
            Unit.AREA_QKM -> {
                unit = Unit.AREA_QKM
                divisor = 1000000.0
            }
            else -> {
                unit = Unit.AREA_QM
                divisor = 1.0
            }
        }

        val formattedString = twoOptionalDecimalsFormat.format(squareMeters / divisor)

        return unitValue.update(unit, formattedString)
    }

    fun formatDistanceDetailed(input: Double, settings: DistanceSettings?, result: DistanceFormatter?): DistanceFormatter {
        val distanceSettings = settings ?: scratchSettings.copyFrom(defaultSettings)
        val distanceFormatter = result ?: DistanceFormatter()

        // This call must come first: it fills in a null unit, which the check below then reads.
        // For example, 12.34 m becomes "12.3" instead of "12".
        formatDistance(input, distanceSettings, distanceFormatter)

        // Metric metres get one optional decimal unless the precise flag is set
        if (distanceSettings.system == 1 && distanceSettings.unit == Unit.M && !distanceSettings.precise) {
            distanceFormatter.update(Unit.M, optionalDecimalFormat.format(input))
        }
        return distanceFormatter
    }

    /**
     * Any value other than 1, 2 or 3 throws and leaves both unitType and defaultSettings
     * unchanged.
     */
    fun changeUnitType(n: Int) {
        if (n == 1 || n == 2 || n == 3) {
            defaultSettings.system = n
            unitType = n
            return
        }
        throw IllegalArgumentException("Given type is not supported!")
    }

    /**
     * Converts to km/h, mph or knots. Unknown types are treated as metric, so 10 m/s gives 36,
     * 22.37 or 19.44.
     */
    fun convertSpeed(metersPerSecond: Double): Double {
        val factor: Double
        if (unitType == 1) {
            factor = 3.6
        } else if (unitType == 2) {
            factor = 2.236936292054402
        } else if (unitType != 3) {
            factor = 3.6
        } else {
            factor = 1.9438444924406046
        }
        return metersPerSecond * factor
    }

    /**
     * Both flags are false, so the result has one decimal rounded half-even.
     */
    fun formatSpeed(metersPerSecond: Double, distanceFormatter: DistanceFormatter?): DistanceFormatter {
        return formatSpeed(metersPerSecond, false, false, distanceFormatter)
    }

    fun formatSpeed(metersPerSecond: Double, wholeNumber: Boolean, distanceFormatter: DistanceFormatter?): DistanceFormatter {
        return formatSpeed(metersPerSecond, wholeNumber, false, distanceFormatter)
    }

    /**
     * Setting rounded pre-rounds to one decimal with ties going up, before the formatter's
     * half-even rounding. For example, 36.25 becomes "36.3" with rounded set and "36.2" without
     * it. Setting wholeNumber drops the decimal.
     */
    fun formatSpeed(metersPerSecond: Double, wholeNumber: Boolean, rounded: Boolean, distanceFormatter: DistanceFormatter?): DistanceFormatter {
        val classInstance = distanceFormatter ?: DistanceFormatter()
        val input = convertSpeed(metersPerSecond)
        val unit: Unit = if (unitType != 1) {
            if (unitType == 2) {
                Unit.MPH
            } else if (unitType == 3) {
                Unit.KNOTS
            } else {
                Unit.KMH
            }
        } else {
            Unit.KMH
        }
        val input2 = if (rounded) (input * 10).roundToLong() / 10.0 else input
        val formatter: NumberFormat = if (wholeNumber) wholeFormat else oneDecimalFormat
        return classInstance.update(unit, formatter.format(input2))
    }

    fun formatTimeOfDay(millis: Long, distanceFormatter: DistanceFormatter?): DistanceFormatter {
        val classInstance = distanceFormatter ?: DistanceFormatter()
        // Overwrites the shared date before formatting, so this call and timeFormat depend on
        // nothing else writing to date in between.
        date.time = millis
        classInstance.update(Unit.TIME_MOMENT_HH_MM, timeFormat.format(date))
        return classInstance
    }

    /**
     * Any value other than 10 or 11 throws and leaves compassUnit unchanged.
     */
    fun changeCompassUnit(n: Int) {
        if (n == 10 || n == 11) {
            compassUnit = n
            return
        }
        throw IllegalArgumentException("Given compass unit is not supported!")
    }

    /**
     * Holds a system code, an optional fixed unit and a precise flag, where a null unit means the
     * unit is chosen per value. The public constructors take either a system (with a null unit) or
     * a unit (with its system derived through systemOf), and precise starts false.
     */
    class DistanceSettings {
        var precise: Boolean = false
        var system: Int
        var unit: Unit?

        constructor(system: Int) : this(system, null)

        private constructor(system: Int, unit: Unit?) {
            this.system = system
            this.unit = unit
        }

        constructor(unit: Unit) : this(UnitFormatter.systemOf(unit), unit)

        /**
         * Copies all three fields into this instance and returns it, so that
         * scratchSettings.copyFrom(defaultSettings) can be used inline.
         */
        fun copyFrom(other: DistanceSettings): DistanceSettings {
            system = other.system
            unit = other.unit
            precise = other.precise
            return this
        }

        /**
         * Gives a system name followed by the unit's string form, with "null" for a null unit. A
         * system of -1 omits the name, and any code other than 2 or 3 is named Metric.
         */
        override fun toString(): String {
            val sb = StringBuilder()
            val type: Int = system
            if (type != -1) {
                val str: String = if (type != 2) {
                    if (type != 3) {
                        "Metric"
                    } else {
                        "Nautical"
                    }
                } else {
                    "Imperial"
                }
                sb.append("$str ")
            }
            sb.append(unit)
            return sb.toString()
        }
    }

}
