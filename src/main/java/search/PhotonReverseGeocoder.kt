/*
 * Resolves a coordinate to a readable address through the public Photon reverse endpoint.
 * reverseGeocode fetches the URL from buildReverseUrl and hands the parsed JSON to parseAddress;
 * parseName is a second reader of the same response shape. Only the first feature is used, and any
 * failure in the request or parsing is logged and gives null.
 */
package search

import app.coords.HttpRequestHelper
import app.coords.JsonUtils
import app.coords.LogUtil
import org.json.JSONException
import org.json.JSONObject

class PhotonReverseGeocoder : ReverseGeocoder {

    private val httpClient = HttpRequestHelper()

    override fun reverseGeocode(lat: Double, lon: Double): String? {
        try {
            val qry = buildReverseUrl(lat, lon)
            // A JSON failure is caught by the inner handler, so it logs once and falls through to
            // the null return.
            val res = httpClient.fetch(qry, 1000, 2500)
            val content = res.body()
            if (content != null) {
                try {
                    val json = JSONObject(content)

                    return parseAddress(json)
                } catch (e: Exception) {
                    LogUtil.logExceptionTagged(e)
                }

            }
        } catch (e: Exception) {
            LogUtil.logExceptionTagged(e)
        }
        return null
    }

    fun buildReverseUrl(lat: Double, lon: Double): String {
        // Coordinates are written with Kotlin's default Double formatting, longitude first.
        return "https://photon.komoot.io/reverse?lon=$lon&lat=$lat"
    }

    @Throws(JSONException::class)
    fun parseAddress(json: JSONObject): String? {
        val coll = json.getJSONArray("features")

        if (coll.length() > 0) {
            val posObj = coll.getJSONObject(0)

            val pObj = posObj.getJSONObject("properties")
            // Street and house number are joined with a space, for example "Main St 5".
            val s1 = JsonUtils.joinDistinct(pObj, arrayOf("street", "housenumber"), " ")
            val s2 = JsonUtils.joinDistinct(pObj, arrayOf("district", "city", "country"))

            // With no street part only the locality line is returned; otherwise the two are joined
            // with a comma.
            return if (s1.isBlank()) s2 else "$s1, $s2"
        }
        return null
    }

    @Throws(JSONException::class)
    fun parseName(json: JSONObject): String? {
        val coll = json.getJSONArray("features")

        if (coll.length() > 0) {
            val posObj = coll.getJSONObject(0)

            val pObj = posObj.getJSONObject("properties")

            // A name is preferred over a street; with neither key present the result is null.
            val k = when {
                pObj.has("name") -> "name"
                pObj.has("street") -> "street"
                else -> return null
            }

            return pObj.getString(k)
        }
        return null
    }
}
