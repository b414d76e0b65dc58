package app.export

/**
 * Extra values of a layer by key, e.g. the scale hints read from a capabilities document.
 */
open class LayerProperties {
    private val values = HashMap<String, Any>()

    fun putString(key: String, value: String) {
        values[key] = value
    }

    fun putDouble(key: String, value: Double) {
        values[key] = value
    }

    fun putBoolean(key: String, value: Boolean) {
        values[key] = value
    }
}
