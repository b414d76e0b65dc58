package app.coords

import org.json.JSONException
import org.json.JSONObject

object JsonUtils {

    /**
     * Get either the boolean from the specified key or, if the key has no value, the specified default.
     *
     * @param json The JSON to extract the value from.
     * @param key The key of the value to get.
     * @param default The default value to use if the JSON doesn't provide one.
     */
    fun optBoolean(json: JSONObject, key: String, default: Boolean) = if (json.has(key)) json.getBoolean(key) else default

    /**
     * Join distinct values from a [JSONObject].
     *
     * @param jsonObject The [JSONObject].
     * @param jsKeys The keys of the values to join.
     * @param sep The separator.
     * @return Returns a string combining the values of the keys with the given separator.
     */
    fun joinDistinct(jsonObject: JSONObject, jsKeys: Array<String>, sep: String = ", "): String {
        val builder = StringBuilder()
        var current: String? = null
        for (key in jsKeys) {
            try {
                if (!jsonObject.has(key)) continue
                val value = jsonObject.getString(key)
                // Only the previously appended value is compared, so only consecutive duplicates
                // collapse: a,a,b gives "a, b" but a,b,a gives "a, b, a".
                if (current == null || current != value) {
                    if (builder.isNotEmpty()) builder.append(sep)
                    builder.append(value)
                    current = value
                }
            } catch (e: JSONException) {
                // A key that fails is logged and skipped; the other keys are still joined.
                LogUtil.logException(e)
            }
        }

        return builder.toString()
    }

    /**
     * Keys are tried in order and the first present one wins; a present but non-integer value
     * throws instead of falling through to the next key.
     */
    fun getFirstInt(json: JSONObject, vararg altKeys: String): Int {
        if (altKeys.isEmpty()) {
            throw IllegalArgumentException("At least one key must be given!")
        }
        altKeys.forEach {
            if (json.has(it)) {
                return json.getInt(it)
            }
        }
        throw JSONException("No value for ${altKeys.joinToString()}")
    }
}
