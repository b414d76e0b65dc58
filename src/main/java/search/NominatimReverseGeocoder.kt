/*
 * Resolves a coordinate to an address string through the public Nominatim reverse endpoint and
 * offers helpers that pick and shorten parts of such addresses. reverseGeocode builds the URL with
 * buildUrl, fetches it and returns the display_name field, returning null after logging any
 * failure. The companion AddressFormatter joins address fields while skipping repeated values,
 * cuts long address strings after their first part, and returns the first comma-separated part.
 */
package search

import android.content.Context
import app.coords.CoordFormat
import app.coords.HttpRequestHelper
import app.coords.LogUtil
import org.json.JSONException
import org.json.JSONObject
import com.miberen.mapapp.StringIds

/**
 * Reverse geocoding using Nominatim API.
 * Sends a contact e-mail address built from a string resource with each request.
 *
 * @param ctx the context
 */
class NominatimReverseGeocoder(ctx: Context) : ReverseGeocoder {

    /**
     * Built once per instance from a string resource, then added to every request URL as the email
     * parameter.
     */
    private val contactEmail = StringBuilder(ctx.getString(StringIds.contactMailName)).append("@cartovia.example").toString()

    private val httpClient = HttpRequestHelper()

    override fun reverseGeocode(lat: Double, lon: Double): String? {
        try {
            val qry = buildReverseUrl(lat, lon)
            // A null body falls through to the null return, the same as a failed request.
            val res = httpClient.fetch(qry, 1000, 2500)
            val content = res.body()
            if (content != null) {
                val jObj = JSONObject(content)

                return jObj.getString("display_name")
            }
        } catch (e: Exception) {
            LogUtil.logExceptionTagged(e)
        }

        return null
    }

    fun buildReverseUrl(lat: Double, lon: Double): String {
        return buildUrl(lat, lon, true)
    }

    /**
     * With details the query asks for zoom 18 and the address breakdown; otherwise the breakdown
     * is turned off.
     */
    private fun buildUrl(lat: Double, lon: Double, details: Boolean): String {
        return StringBuilder("https://nominatim.openstreetmap.org/reverse").apply {
            append("?format=json&lat=")
            append(CoordFormat.formatCoordinate(lat))
            append("&lon=")
            append(CoordFormat.formatCoordinate(lon))
            if (details) {
                append("&zoom=18&addressdetails=1")
            } else {
                append("&addressdetails=0")
            }
            append("&email=").append(contactEmail)
        }.toString()
    }

    @Throws(JSONException::class)
    fun getDistrict(json: JSONObject): String {
        val aObj = json.getJSONObject("address")
        // Example: suburb "Altstadt", city_district "Altstadt", county "Mitte" gives "Altstadt,
        // Mitte".
        return AddressFormatter.joinDistinct(aObj, "suburb", "city_district", "county")
    }

    @Throws(JSONException::class)
    fun getRoad(json: JSONObject): String? {
        val aObj = json.getJSONObject("address")
        // Returns null when the address object has no road key; a missing address object throws
        // JSONException.
        return if (aObj.has("road")) {
            aObj.getString("road")
        } else null
    }

    companion object AddressFormatter {
        /**
         * Walks the keys in the given order and skips missing ones. A value is dropped only when
         * it equals the last value appended, so "A", "A", "B" gives "A, B" but "A", "B", "A" gives
         * "A, B, A". A JSONException on one key is logged and the rest are still read, and the
         * result is an empty string when no key is present.
         */
        fun joinDistinct(adr: JSONObject, vararg jsKeys: String): String {
            val sb = StringBuilder()

            var old : String? = null
            for (it in jsKeys) {
                try {
                    if (adr.has(it)) {
                        val v = adr.getString(it)
                        if (old == null || old != v) {
                            if (sb.isNotEmpty()) sb.append(", ")
                            sb.append(v)
                            old = v
                        }
                    }
                } catch (e: JSONException) {
                    LogUtil.logExceptionTagged(e)
                }
            }

            return sb.toString()
        }

        /**
         * Drops the first comma-separated part of [address] and joins up to four of the following parts,
         * as long as the result fits into [maxLen]. Returns null if [address] contains no comma.
         */
        fun shortenAddress(address: String?, maxLen: Int): String? {
            // Trace for "10 Main St, Springfield, County, State, Country" with maxLen 30:
            // Springfield (11), County (19), State (26), then Country would make 35 and is
            // skipped, giving "Springfield, County, State".
            if (address == null) return null

            val maxCommas = 4

            var start = 0
            val sb = StringBuilder()
            var idx = address.indexOf(',', 0)
            if (idx != -1) {
                var commaIdx = 0
                // At most four parts are joined, even when the address has more commas.
                while (commaIdx < maxCommas) {
                    start = idx + 1
                    idx = address.indexOf(',', start)
                    if (idx != -1) {
                        val substring = address.substring(start, idx)
                        val s = substring.trim()
                        // The length check counts the ", " separator; in the middle of the string
                        // an overflow ends the result at once.
                        if (sb.length + (if (sb.isNotEmpty()) 2 else 0) + s.length > maxLen)
                            return sb.toString()
                        if (sb.isNotEmpty())
                            sb.append(", ")
                        sb.append(s)
                    } else {
                        // After the last comma the remaining part is added only if it is non-empty
                        // and fits; otherwise the parts joined so far are returned.
                        val s = address.substring(start).trim()
                        if (s.isNotEmpty() && sb.length + (if (sb.isNotEmpty()) 2 else 0) + s.length <= maxLen) {
                            if (sb.isNotEmpty())
                                sb.append(", ")
                            sb.append(s)
                        }
                        break
                    }
                    commaIdx++
                }
                return sb.toString()
            }
            return null
        }

        fun firstSegment(text: String?): String? {
            if (text == null) return null

            val idx = text.indexOf(',', 0)
            // Without a comma the whole text is returned.
            return if (idx != -1) text.substring(0, idx) else text
        }
    }
}
