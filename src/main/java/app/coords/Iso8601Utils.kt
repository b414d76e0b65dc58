package app.coords

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Matcher
import java.util.regex.Pattern

abstract class Iso8601Utils {
    /** Formats and parses dates in the ISO 8601 format.  */
    companion object {
        /**
         * Fixed to UTC with a quoted literal 'Z', so output always ends in Z and parsing accepts
         * only a trailing literal Z, not an offset such as +02:00.
         */
        private val isoFormat =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

        /**
         * A dot, one or more digits, then exactly one z or Z.
         */
        private val fractionPattern = Pattern.compile("\\.[0-9]+[zZ]{1}")

        fun format(l: Long) = isoFormat.format(Date(l))

        /**
         * Parses an ISO8601-formatted string into the corresponding Date object
         *
         * @param iso8601 ISO8601-formatted date string to be parsed
         * @return Date corresponding to the ISO8601 string representation
         */
        fun parse(iso8601: String): Date {
            var pos = iso8601
            if (pos.lastIndexOf('.') != -1) {
                // Strip the fractional seconds, the format does not support them.
                val m: Matcher = fractionPattern.matcher(pos)
                if (m.find()) {
                    // m.end() - 1 keeps the trailing Z, e.g. "…:05.123Z" becomes "…:05Z".
                    pos = pos.substring(0, m.start()) + pos.substring(m.end() - 1)
                }
            }
            return isoFormat.parse(pos)
        }
    }
}
