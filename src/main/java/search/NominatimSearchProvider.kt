/*
 * Runs a forward place search against the public Nominatim search endpoint and turns each entry in
 * the returned JSON array into a result. The snippet of each result is the entry's class and type,
 * HTML-escaped. The provider reports itself as disabled. Any failure, including one part way
 * through the array, discards everything and returns null.
 */
package search

import android.content.Context
import android.location.Location
import app.coords.HttpRequestHelper
import app.coords.LogUtil
import android.text.TextUtils
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.search.SearchResult
import java.net.URLEncoder
import org.json.JSONArray
import com.miberen.mapapp.StringIds

class NominatimSearchProvider : SearchProvider {

    private val httpClient = HttpRequestHelper()

    override val isEnabled: Boolean
        get() = false

    override fun search(
        ctx: Context,
        searchTerm: String,
        mapViewBounds: BBox84,
        location: Location?
    ): List<SearchResult>? {
        try {
            // The term is percent-encoded so spaces and symbols survive in the query string.
            val encSearchTerm = URLEncoder.encode(searchTerm, "utf8")
            val src = "https://nominatim.openstreetmap.org/search"
            val qry = "$src?q=$encSearchTerm&format=json"
            val label = getSourceLabel(ctx)
            val res = httpClient.fetch(qry)
            val content = res.body()
            // A null body skips parsing and ends in the null return.
            if (content != null) {
                val jObj = JSONArray(content)
                val searchResult = ArrayList<SearchResult>()

                var idx = 0
                val len = jObj.length()
                while (idx < len) {
                    val entry = jObj.getJSONObject(idx)
                    val name = entry.getString("display_name")
                    // getDouble also accepts numbers sent as JSON strings, so lat and lon can be
                    // read this way.
                    val lat = entry.getDouble("lat")
                    val lon = entry.getDouble("lon")
                    val c = entry.getString("class")
                    val t = entry.getString("type")

                    searchResult.add(SearchResult(label, name, lat, lon, formatType(c, t)))

                    idx++
                }
                return searchResult
            }
        } catch (e: Exception) {
            LogUtil.logExceptionTagged(e)
        }

        return null
    }

    /**
     * Label comes from a string resource so it follows the app language.
     */
    fun getSourceLabel(ctx: Context): String {
        return ctx.getString(StringIds.nominatimLabel)
    }

    /**
     * Example: class "amenity" and type "cafe" give "amenity, cafe"; both parts are HTML-escaped
     * before joining.
     */
    private fun formatType(c: String?, t: String): String {
        val sb = StringBuilder()
        if (c != null) {
            sb.append(TextUtils.htmlEncode(c)).append(", ")
        }
        sb.append(TextUtils.htmlEncode(t))

        return sb.toString()
    }
}
