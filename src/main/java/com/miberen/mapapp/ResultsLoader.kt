package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import androidx.loader.content.AsyncTaskLoader
import app.routes.RouteRepository

/**
 * Loader class to load routes async.
 *
 * @param context The context to be used for this loader.
 * @param queryParams Route query parameters.
 */
class ResultsLoader(context: Context, queryParams: Bundle?) : AsyncTaskLoader<ArrayList<*>>(context) {

    companion object

    private var cachedResults: ArrayList<*>? = null

    private val repository = RouteRepository.getInstance(context)

    private var query: String? = null
    private var queryArgs: Array<String>? = null
    private var orderBy: String? = null

    /**
     * Each query part stays null when its key is missing or queryParams is null.
     */
    init {
        queryParams?.let {
            if (queryParams.containsKey("wc")) {
                query = queryParams.getString("wc")
            }
            if (queryParams.containsKey("wa")) {
                queryArgs = queryParams.getStringArray("wa")
            }
            if (queryParams.containsKey("ob")) {
                orderBy = queryParams.getString("ob")
            }
        }
    }

    /**
     * Called in a background thread to find routes. Will just use the repository to do the querying.
     *
     * @return A query of routes using the route repository.
     */
    override fun loadInBackground(): ArrayList<*>? = repository.queryRoutes(query, queryArgs, orderBy, null)

    /**
     * Interface implementation for being called when loading starts.
     */
    override fun onStartLoading() {
        // Cached results go out at once, and a new load follows only when content changed or
        // nothing is cached.
        cachedResults?.let { deliverResult(it) }
        // takeContentChanged is evaluated first, so its pending-change flag is always cleared.
        if (takeContentChanged() || cachedResults == null) forceLoad()
    }
}
