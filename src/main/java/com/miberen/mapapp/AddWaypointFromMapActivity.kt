package com.miberen.mapapp

import com.miberen.mapapp.model.WayPoint

/**
 * Stores the place picked on the map (extra "wp", a [WayPoint]) as a new waypoint, after its
 * name, note and position were checked; a blank name is replaced by a new unique one.
 */
class AddWaypointFromMapActivity : BaseWaypointEditorActivity() {

    @Suppress("DEPRECATION")
    override fun loadWayPoint(): WayPoint? = intent.getParcelableExtra<WayPoint>("wp")?.also {
        if (it.name.isBlank()) it.name = store.createUniqueName(getString(R.string.waypoint))
    }

    override fun storeWayPoint(wp: WayPoint): Boolean = insertWayPoint(wp, -1L)
}
