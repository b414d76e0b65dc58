package search

import android.content.Context
import android.location.Location
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.search.SearchResult

/**
 * A source of search results, run by app.routes.SearchManager for each search.
 */
interface SearchProvider {

    /** Whether the provider works offline; offline only these are run. */
    val isEnabled: Boolean

    /**
     * The results for [searchTerm], null or empty when there are none.
     *
     * @param mapViewBounds the bounds of the map view
     * @param location the location to search around, for location searches
     */
    fun search(ctx: Context, searchTerm: String, mapViewBounds: BBox84, location: Location? = null): List<SearchResult>?
}
