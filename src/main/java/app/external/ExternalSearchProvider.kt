package app.external

import android.content.Context
import android.location.Location
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.search.SearchResult
import search.SearchProvider

/**
 * Search through the external online place service (see [ExternalSuggestions]), registered only
 * when the resource flag onlineSearchEnabled is set (it is not in this build). Without the
 * service it finds nothing.
 */
class ExternalSearchProvider : SearchProvider {

    /** Needs the network. */
    override val isEnabled: Boolean
        get() = false

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BBox84, location: Location?): List<SearchResult>? = null
}
