package app.coords

/**
 * Short texts for labels and notifications.
 */
object StopDurationFormatter {

    /** [text] cut to at most [maxLength] characters, ending in "…" when cut. */
    fun ellipsize(text: String, maxLength: Int): String =
        if (text.length <= maxLength) text else text.take(maxLength - 1) + "…"

    /** The non-blank [parts] joined by [separator]. */
    fun join(parts: Array<String>, separator: String): String =
        parts.filter { it.isNotBlank() }.joinToString(separator)
}
