package util

import java.text.DecimalFormat
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Degree, minute and second text of one coordinate value in degrees. [formatFirst] writes it as
 * the first part of a position, the latitude (N/S), [formatSecond] as the second, the longitude
 * (E/W).
 */
class CoordConverter(private var value: Double) {

    enum class Style {
        /** Degrees and decimal minutes, e.g. 46°57.000' N. */
        DEGMIN,

        /**
         * Degrees, minutes and seconds of one length for every value: degrees padded to 2 digits
         * for latitudes and 3 for longitudes, e.g. 46°57'00.0" N and 007°26'24.0" E.
         */
        DEGMINSEC_STEADY_LENGTH
    }

    private val minutesFormat = DecimalFormat("00.000")

    private val secondsFormat = DecimalFormat("00.0")

    fun setValue(value: Double) {
        this.value = value
    }

    fun formatFirst(style: Style): String = format(style, 2, if (value >= 0) 'N' else 'S')

    fun formatSecond(style: Style): String = format(style, 3, if (value >= 0) 'E' else 'W')

    private fun format(style: Style, degreeDigits: Int, hemisphere: Char): String = when (style) {
        Style.DEGMIN -> {
            // Rounded as a whole to thousandths of a minute, so 59.9999' carries into the degree.
            val thousandths = (abs(value) * 60000).roundToLong()
            "${thousandths / 60000}°${minutesFormat.format(thousandths % 60000 / 1000.0)}' $hemisphere"
        }
        Style.DEGMINSEC_STEADY_LENGTH -> {
            val tenths = (abs(value) * 36000).roundToLong()
            val degrees = (tenths / 36000).toString().padStart(degreeDigits, '0')
            val minutes = (tenths % 36000 / 600).toString().padStart(2, '0')
            "$degrees°$minutes'${secondsFormat.format(tenths % 600 / 10.0)}\" $hemisphere"
        }
    }
}
