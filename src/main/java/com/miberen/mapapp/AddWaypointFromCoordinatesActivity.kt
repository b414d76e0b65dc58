package com.miberen.mapapp

import com.miberen.mapapp.model.WayPoint

/**
 * Adds a waypoint at coordinates typed in, into the folder "folderId" when given; with "wp.id"
 * it changes the coordinates (and name and note) of that waypoint instead.
 */
class AddWaypointFromCoordinatesActivity : BaseWaypointEditorActivity() {

    override fun loadWayPoint(): WayPoint? =
        intent.getLongExtra("wp.id", -1L).takeIf { it != -1L }?.let { store.getWayPoint(it) }

    override fun storeWayPoint(wp: WayPoint): Boolean =
        if (wayPoint != null) store.updateWayPoint(wp) else insertWayPoint(wp, intent.getLongExtra("folderId", -1L))
}
