package com.miberen.mapapp

import androidx.fragment.app.FragmentActivity
import app.routes.RouteRepository
import com.miberen.mapapp.model.AGeoPoint
import geo.Route

/**
 * Controls the route calculation on the map of [activity]: the calculation sheet added under the
 * tag "frag_calc_route_on_map"; and stores the routes edited on the map.
 */
class RouteController(private val activity: FragmentActivity) {

    /** Ends the calculation: removes the calculation sheet. */
    fun close() {
        val fm = activity.supportFragmentManager
        fm.findFragmentByTag("frag_calc_route_on_map")?.let { fm.beginTransaction().remove(it).commit() }
    }

    /**
     * Starts the calculation of a route from [start] to [target] on the map screen (its tap
     * controller's sheet), once the location permission is granted.
     */
    fun startRouteCalc(start: AGeoPoint, target: AGeoPoint) {
        val map = activity as? TileMapActivity ?: return
        map.withLocationPermission { map.tapController.startRouteCalc(start, target) }
    }

    /**
     * Stores [route]: a new one (id -1) as a new route, a stored one with its points replaced. The
     * stored route is shown on the map's route overlay; with [finishActionMode] route editing ends.
     */
    fun persist(finishActionMode: Boolean, route: Route) {
        val repo = RouteRepository.getInstance(activity)
        val id = if (route.info.id == -1L) repo.insertRoute(route.info, route.points)
        else repo.updateRoutePoints(route.info, route.points)
        if (id == -1L) return
        // a new route keeps its record id, so a later save updates it
        route.info.id = id
        val map = activity as? TileMapActivity ?: return
        (map.getOverlayManager()?.getOverlay(OverlayManager.OVERLAY_ROUTE) as? RouteLayer)?.let { layer ->
            layer.loadRoutes((layer.getRouteIds() + id).distinct().toLongArray())
        }
        map.mapView.invalidateMap()
        if (finishActionMode) map.finishRouteEditing()
    }
}
