/*
 * Parses the term as an MGRS grid reference into one coordinate result. A new converter and point
 * are created per call, so nothing is shared between searches. Any exception from parsing is
 * logged and turns into null, which is how non-MGRS input is rejected.
 */
package search

import android.content.Context
import android.location.Location
import app.coords.LogUtil
import app.coords.MgrsConverter
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.search.SearchResult
import geo.LatLonPoint

class MgrsSearchProvider : SearchProvider {

    override val isEnabled: Boolean
        get() = true

    override fun search(
        ctx: Context,
        searchTerm: String,
        mapViewBounds: BBox84,
        location: Location?
    ): List<SearchResult>? {
        return try {
            val mgrsParser = MgrsConverter()
            val pt = LatLonPoint()
            // The parser fills pt in place; its latitude and longitude are read only after this
            // returns.
            mgrsParser.parse(searchTerm, pt)
            val searchResult = SearchResult("MGRS", searchTerm, pt.latitude, pt.longitude)
            searchResult.photonCategory = "Coordinate"
            listOf(searchResult)
        } catch (e: Exception) {
            LogUtil.logExceptionTagged(e)
            null
        }
    }
}
