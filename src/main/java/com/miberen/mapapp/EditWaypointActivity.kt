package com.miberen.mapapp

import com.miberen.mapapp.model.WayPoint

/**
 * Edits the name, note, position and map icon of the stored waypoint "wpId".
 */
class EditWaypointActivity : BaseWaypointEditorActivity() {

    override fun loadWayPoint(): WayPoint? = store.getWayPoint(intent.getLongExtra("wpId", -1L))

    override fun storeWayPoint(wp: WayPoint): Boolean = store.updateWayPoint(wp)
}
