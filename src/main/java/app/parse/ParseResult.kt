package app.parse

/**
 * What a server answered about features: the [raw] answer, the features read from it, and the
 * error when it could not be read.
 */
class ParseResult(val raw: String) {
    /** A feature of some [type] with its properties. */
    class Feature(val type: String) {
        val properties = ArrayList<Property>()
    }

    class Property(val key: String, val value: String)

    val features = ArrayList<Feature>()

    var error: String? = null
        private set

    fun setError(msg: String) {
        error = msg
    }

    /** Whether the answer could be read. */
    val isValid: Boolean
        get() = error == null
}
