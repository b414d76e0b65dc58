package app.coords

import org.json.JSONException
import org.json.JSONObject

/**
 * Get an [JSONObject] child if its available.
 *
 * @return The named [JSONObject] or, if no [JSONObject] is available for this name, 'null'.
 */
fun JSONObject.optJsonObject(key: String): JSONObject? = try {
    // Any exception, including a value that is not an object, yields null without logging.
    if (has(key)) getJSONObject(key) else null
} catch (e: Exception) {
    null
}

fun JSONObject.optLong(key: String, defaultValue: Long): Long {
    // Only an absent key yields the default; a present value of the wrong type still throws.
    return if (has(key)) getLong(key) else defaultValue
}

/**
 * Returns the string mapped by [key] if it exists, [defVal] otherwise.
 */
fun JSONObject.optString(key: String, defVal: String): String {
    return if (has(key)) getString(key) else defVal
}

/**
 * Catches only JSONException, logging it before returning null.
 */
fun JSONObject.optStringSafe(key: String): String? = try {
    if (has(key)) getString(key) else null
} catch (e: JSONException) {
    LogUtil.logException(e)
    null
}
