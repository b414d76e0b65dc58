package search

import android.content.Context
import android.location.Location
import app.coords.LogUtil
import com.miberen.mapapp.CityDatabase
import com.miberen.mapapp.ResourceIdsF
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.search.SearchResult

/**
 * Searches the region shown on the map offline: the places of the city database inside the map
 * view bounds whose name contains the term anywhere (e.g. "gallen" finds "St. Gallen").
 */
class RegionSearchProvider : SearchProvider {

    override val isEnabled: Boolean
        get() = true

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BBox84, location: Location?): List<SearchResult>? {
        val term = searchTerm.trim()
        if (term.isEmpty()) return null
        val source = ctx.getString(ResourceIdsF.city)
        val results = ArrayList<SearchResult>()
        try {
            CityDatabase.getInstance(ctx).database.query("cities", arrayOf("label", "lat", "lon"), "label LIKE ?", arrayOf("%$term%"), null, null, "label").use { c ->
                while (c.moveToNext() && results.size < 5) {
                    val lat = c.getDouble(1)
                    val lon = c.getDouble(2)
                    if (mapViewBounds.contains(lat, lon)) results.add(SearchResult(source, c.getString(0), lat, lon, ""))
                }
            }
        } catch (e: Exception) {
            LogUtil.logExceptionTagged(e)
        }
        return results
    }
}
