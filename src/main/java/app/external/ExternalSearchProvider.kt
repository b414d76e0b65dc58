package app.external

import android.content.Context
import android.location.Location
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.search.SearchResult
import search.LocationSearchProvider
import search.SearchProvider

/**
 * Online place search around the area shown (see [ExternalSuggestions]), registered when the
 * resource flag onlineSearchEnabled is set: the app's Photon search biased to the given location,
 * or else to the centre of the map view bounds, so places near the map come first.
 */
class ExternalSearchProvider : SearchProvider {

    private val nearby = LocationSearchProvider()

    /** Needs the network. */
    override val isEnabled: Boolean
        get() = false

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BBox84, location: Location?): List<SearchResult>? {
        val centre = mapViewBounds.getCenter()
        return nearby.search(ctx, searchTerm, mapViewBounds, location ?: Location("map").apply {
            latitude = centre.latitude
            longitude = centre.longitude
        })
    }
}
