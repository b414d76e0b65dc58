/*
 * Runs a forward search against the public Photon endpoint, limited to five hits, and turns each
 * GeoJSON feature into a result. Only the JSON parsing is guarded; the request itself runs outside
 * the try. Results added before a parse failure are kept, so a bad feature shortens the list
 * instead of emptying it. The provider reports itself as disabled.
 */
package search

import android.content.Context
import android.location.Location
import app.coords.HttpRequestHelper
import app.coords.LogUtil
import app.coords.StopDurationFormatter
import app.coords.optStringSafe
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.search.SearchResult
import java.net.URLEncoder
import org.json.JSONObject

class PhotonSearchProvider : SearchProvider {

    private val httpClient = HttpRequestHelper()

    override val isEnabled: Boolean
        get() = false

    override fun search(
        ctx: Context,
        searchTerm: String,
        mapViewBounds: BBox84,
        location: Location?
    ): List<SearchResult> {
        val searchRes = ArrayList<SearchResult>()
        val qry = "https://photon.komoot.io/api/?q=${URLEncoder.encode(searchTerm, "utf8")}&limit=5"
        val res = httpClient.fetch(qry)

        val content = res.body()
        // A null body returns the empty list.
        if (content != null) {
            try {
                val featureObj = JSONObject(content)
                val coll = featureObj.getJSONArray("features")

                var i = 0
                val len = coll.length()
                while (i < len) {
                    val item = coll.getJSONObject(i)
                    val coords = item.getJSONObject("geometry").getJSONArray("coordinates")
                    // GeoJSON stores coordinates longitude first, so index 0 is lon and index 1 is
                    // lat.
                    val lon = coords.getString(0).toDouble()
                    val lat = coords.getString(1).toDouble()
                    val pObj = item.getJSONObject("properties")
                    val name = getDisplayName(pObj)
                    val snippet = formatLocality(pObj)
                    searchRes.add(SearchResult("photon.komoot.io", name, lat, lon, snippet))
                    i++
                }
            } catch (e: Exception) {
                LogUtil.logExceptionTagged(e)
            }

        }

        return searchRes
    }

    private fun getDisplayName(pObj: JSONObject): String {
        // Name and street are joined; when both are missing or empty the district is used instead.
        val tmp = joinNonEmpty(pObj, "name", "street")
        return if (tmp.isBlank()) {
            joinNonEmpty(pObj, "district")
        } else tmp
    }

    private fun joinNonEmpty(pObj: JSONObject, vararg propNames: String): String {
        val list = mutableListOf<String>()
        for (it in propNames) {
            // Keys for which optStringSafe gives null are left out of the join.
            val v = pObj.optStringSafe(it)
            if (v != null) list.add(v)
        }
        return StopDurationFormatter.join(list.toTypedArray(), ", ")
    }

    private fun formatLocality(pObj: JSONObject): String {
        return joinNonEmpty(pObj, "district", "city", "country")
    }
}
