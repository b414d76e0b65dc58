package com.miberen.mapapp.route

import geo.Route

/**
 * The surfaces along the selected calculated route.
 */
class RouteSurfaceFragment : AbstractRouteDetailsFragment() {
    override fun getDetails(route: Route): Map<String, Double>? = route.surfaces
}
