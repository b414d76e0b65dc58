package search

import android.content.Context
import android.location.Location
import app.coords.LogUtil
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.search.SearchResult
import java.util.regex.Pattern

class CoordinateSearchProvider : SearchProvider {

    override val isEnabled: Boolean
        get() = true

    override fun search(
        ctx: Context,
        searchTerm: String,
        mapViewBounds: BBox84,
        location: Location?
    ): List<SearchResult>? {

        val m = pattern.matcher(searchTerm)

        return if (m.matches() && m.groupCount() >= 2) {
            try {
                val latS = m.group(1)
                val lonS = m.group(2)
                if (latS == null || lonS == null) {
                    // The pattern has two capturing groups, so a successful match fills both.
                    return null
                }
                val lat = latS.toDouble()
                val lon = lonS.toDouble()
                // The raw term is kept in the label so the user sees what they typed.
                val searchResult = SearchResult("Coordinate Lat/Lon", "Lat, Lon: $searchTerm", lat, lon)
                searchResult.photonCategory = "Coordinate"
                listOf(searchResult)
            } catch (e: NumberFormatException) {
                LogUtil.logExceptionTagged(e)
                null
            }
        } else null
    }

    companion object {
        /**
         * Latitude is 0-89 with optional decimals or 90 with only zeros after the point; then a
         * space or comma and optional whitespace; longitude is 0-179 with decimals or 180 with
         * zeros, each with an optional sign.
         */
        private val pattern = Pattern.compile("^([-+]?(?:[1-8]?\\d(?:\\.\\d+)?|90(?:\\.0+)?))[ ,]\\s*([-+]?(?:180(?:\\.0+)?|(?:(?:1[0-7]\\d)|(?:[1-9]?\\d))(?:\\.\\d+)?))$")
    }
}
