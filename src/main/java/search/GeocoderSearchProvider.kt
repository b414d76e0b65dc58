/*
 * Looks up a place name with the Android Geocoder and turns up to five matching addresses into
 * results labelled by their first address line. It reports itself as disabled. An IOException from
 * the lookup is logged and yields null.
 */
package search

import android.content.Context
import android.location.Geocoder
import android.location.Location
import app.coords.LogUtil
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.search.SearchResult
import java.io.IOException

class GeocoderSearchProvider : SearchProvider {

    override val isEnabled: Boolean
        get() = false

    override fun search(
        ctx: Context,
        searchTerm: String,
        mapViewBounds: BBox84,
        location: Location?
    ): List<SearchResult>? {
        try {
            val coder = Geocoder(ctx)

            val searchResult = ArrayList<SearchResult>()
            // Asks for at most five matches.
            val addresses = coder.getFromLocationName(searchTerm, 5)

            var idx = 0
            // A null address list counts as zero entries, so the result is an empty list rather
            // than null.
            val len = addresses?.size ?: 0
            while (idx < len) {
                val addr = addresses!![idx]
                val lat = addr.latitude
                val lon = addr.longitude
                // Only the first address line is used as the result label.
                val label = addr.getAddressLine(0)

                searchResult.add(SearchResult("Google Geocoder", label, lat, lon))

                idx++
            }

            return searchResult
        } catch (e: IOException) {
            LogUtil.logExceptionTagged(e)
        }

        return null
    }
}
