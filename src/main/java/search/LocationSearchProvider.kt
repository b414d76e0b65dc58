/*
 * Asks the Photon geocoding service for places that match a term near a given location, and turns
 * the GeoJSON features it returns into search results marked as nearby. It returns null when there
 * is no location or the term is blank, and also when the response has no body. When parsing fails,
 * the error is logged and the results gathered so far are returned. Its isEnabled is false, so it
 * is not among the providers run offline.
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

/**
 * Searches online for places matching the term around a location (e.g. a "search nearby"
 * category such as "Restaurant"), through Photon with the location as bias.
 */
class LocationSearchProvider : SearchProvider {

    private val httpClient = HttpRequestHelper()

    /** Needs the network. */
    override val isEnabled: Boolean
        get() = false

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BBox84, location: Location?): List<SearchResult>? {
        val loc = location ?: return null
        if (searchTerm.isBlank()) return null
        // The trimmed term is URL-encoded, the location is sent as a bias, and at most ten
        // features are requested.
        val qry = "https://photon.komoot.io/api/?q=${URLEncoder.encode(searchTerm.trim(), "utf8")}&lat=${loc.latitude}&lon=${loc.longitude}&limit=10"
        val content = httpClient.fetch(qry).body() ?: return null
        val results = ArrayList<SearchResult>()
        try {
            val features = JSONObject(content).getJSONArray("features")
            for (i in 0 until features.length()) {
                val item = features.getJSONObject(i)
                val coords = item.getJSONObject("geometry").getJSONArray("coordinates")
                val p = item.getJSONObject("properties")
                val name = p.optStringSafe("name") ?: p.optStringSafe("street") ?: continue
                val locality = StopDurationFormatter.join(listOfNotNull(p.optStringSafe("street"), p.optStringSafe("city"), p.optStringSafe("country")).toTypedArray(), ", ")
                // GeoJSON lists coordinates as longitude then latitude, so index 1 is passed as
                // the latitude.
                results.add(SearchResult("photon.komoot.io", name, coords.getDouble(1), coords.getDouble(0), locality).apply {
                    photonCategory = "Nearby"
                })
            }
        } catch (e: Exception) {
            LogUtil.logExceptionTagged(e)
        }
        return results
    }
}
