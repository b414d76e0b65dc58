package com.miberen.mapapp

import androidx.fragment.app.FragmentActivity

/**
 * Controls the route calculation on the map of [activity]: the calculation sheet added under the
 * tag "frag_calc_route_on_map".
 */
class RouteController(private val activity: FragmentActivity) {

    /** Ends the calculation: removes the calculation sheet. */
    fun close() {
        val fm = activity.supportFragmentManager
        fm.findFragmentByTag("frag_calc_route_on_map")?.let { fm.beginTransaction().remove(it).commit() }
    }
}
