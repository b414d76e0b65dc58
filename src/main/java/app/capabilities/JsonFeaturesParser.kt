/*
 * Turns a GeoJSON string into a ParseResult with one Feature per entry of the top-level "features"
 * array, each keeping the non-blank values of its "properties" object. Any exception instead
 * yields an empty ParseResult carrying an error message.
 */
package app.capabilities

import android.content.Context
import app.coords.ErrorMessages
import app.coords.optStringSafe
import app.coords.LogUtil
import app.parse.ParseResult
import org.json.JSONObject

/**
 * Simple parser for returned JSON (actually GeoJSON).
 */
class JsonFeaturesParser: CapabilitiesParser {

    /**
     * Parse data from json and put them into objects.
     */
    override fun parse(ctx: Context, rawResult: String): ParseResult {
        // Assigned inside the with block and read only after the try finishes, since the catch
        // returns on its own.
        val parseResult: ParseResult

        try {
            val jsonObject = JSONObject(rawResult)
            val featuresArr = jsonObject.getJSONArray("features")
            with(ParseResult(rawResult)) {
                parseResult = this

                val featCount = featuresArr.length()
                for (i in 0 until featCount) {
                    val jFt = featuresArr.getJSONObject(i)
                    val feature = ParseResult.Feature(jFt.getString("type"))
                    val jProps = jFt.getJSONObject("properties")

                    val keysI = jProps.keys()
                    while (keysI.hasNext()) {
                        val key = keysI.next()
                        val value = jProps.optStringSafe(key)
                        // Null or blank values are dropped, so a feature may end up with no
                        // properties.
                        if (value != null && !value.isBlank()) {
                            feature.properties.add(ParseResult.Property(key, value))
                        }
                    }
                    features.add(feature)
                }
            }
        } catch (e: Exception) {
            // A missing "features", "type" or "properties" key also lands here and discards
            // features already collected.
            val msg = ErrorMessages.describeException(e)
            LogUtil.debug(msg)
            val res = ParseResult("")
            res.setError(msg)
            return res
        }

        return parseResult
    }

}
