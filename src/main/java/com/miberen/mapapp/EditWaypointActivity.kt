package com.miberen.mapapp

import com.miberen.mapapp.model.WayPoint

/**
 * Edits the name, note and position of the stored waypoint "wpId".
 */
class EditWaypointActivity : BaseWaypointEditorActivity() {

    override fun loadWayPoint(): WayPoint? = store.getWayPoint(intent.getLongExtra("wpId", -1L))

    override fun storeWayPoint(wp: WayPoint): Boolean = store.updateWayPoint(wp)
}
