package com.miberen.mapapp.route

import geo.Route

/**
 * The road classes along the selected calculated route.
 */
class RouteRoadClassesFragment : AbstractRouteDetailsFragment() {
    override fun getDetails(route: Route): Map<String, Double>? = route.roadClasses
}
