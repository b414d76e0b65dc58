package com.miberen.mapapp

import geo.Route

/** Hands a route to the dialog that stores it, which a bundle cannot carry. */
object RouteTransfer {
    private var route: Route? = null

    fun setRoute(route: Route) {
        this.route = route
    }

    /** The route handed over, once. */
    fun takeRoute(): Route? = route.also { route = null }
}
