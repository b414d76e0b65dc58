package app.coords

/**
 * Stores int values, such as the bounds or indexes of an interval, as one text, e.g. "3,17".
 */
object IntervalCodec {

    /** Which end of an interval a value is taken from. */
    enum class Mode {
        /** The upper end, e.g. the latest of several timestamps. */
        MAX
    }

    /** The [values] joined by commas; [decode] reads them back. */
    fun encode(values: IntArray): String = values.joinToString(",")

    /** The values of a text made by [encode]; null when [str] is null, blank or not such a text. */
    fun decode(str: String?): IntArray? {
        if (str.isNullOrBlank()) return null
        val parts = str.split(',')
        val values = IntArray(parts.size)
        for (i in parts.indices) {
            values[i] = parts[i].trim().toIntOrNull() ?: return null
        }
        return values
    }
}
