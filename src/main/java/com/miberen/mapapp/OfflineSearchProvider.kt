/*
 * Searches the stored waypoints offline for names beginning with the trimmed term, and turns each
 * matching row into a search result labelled with the waypoint string.
 */
package com.miberen.mapapp

import android.content.Context
import android.location.Location
import app.coords.LogUtil
import data.WayPointManager
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.search.SearchResult
import res.CommonStrings
import search.SearchProvider

/**
 * Searches the app's own data offline: the stored waypoints whose name starts with the term.
 */
class OfflineSearchProvider : SearchProvider {

    override val isEnabled: Boolean
        get() = true

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BBox84, location: Location?): List<SearchResult>? {
        val term = searchTerm.trim()
        // A blank term gives null, not an empty list, and runs no query.
        if (term.isEmpty()) return null
        val source = ctx.getString(CommonStrings.waypoint)
        val results = ArrayList<SearchResult>()
        try {
            // The appended % makes this a prefix match. Rows come sorted by name, at most 10, and
            // use closes the cursor even when reading fails.
            WayPointManager.getInstance(ctx).database.query("waypoints", arrayOf("name", "lat", "lon"), "name LIKE ?", arrayOf("$term%"), null, null, "name", "10").use { c ->
                while (c.moveToNext()) {
                    results.add(SearchResult(source, c.getString(0), c.getDouble(1), c.getDouble(2)).apply {
                        photonCategory = "Waypoint"
                        type = 1
                    })
                }
            }
        } catch (e: Exception) {
            // A failure is logged, and the results read so far are returned, which may be none.
            LogUtil.logExceptionTagged(e)
        }
        return results
    }
}
